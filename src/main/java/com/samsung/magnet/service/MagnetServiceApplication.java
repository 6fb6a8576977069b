/*
 * Application subclass whose onCreate only runs the platform default, adding no setup of its own.
 */
package com.samsung.magnet.service;

import android.app.Application;

public class MagnetServiceApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
