/*
 * Activity implementing the Bluetooth handler callbacks of IBluetoothHandlerInterface, each with
 * an empty body, so every connection-state, message and timeout event it receives is dropped
 * without effect.
 */
package com.sec.android.safe.manager;

import android.app.Activity;

import com.sec.android.safe.interfaces.IBluetoothHandlerInterface;

public class EasySetupCallbackActivity extends Activity implements IBluetoothHandlerInterface {
	
	private static final String TAG = "";

	@Override
	public void onMessageDeviceName(String deviceName) {
	}

	@Override
	public void onMessageRead(String readMessage) {
	}

	@Override
	public void onMessageToast(String toast) {
	}

	@Override
	public void onMessageWrite(String writeMessage) {
	}

	@Override
	public void onStateConnected() {
	}

	@Override
	public void onStateConnecting() {
	}

	@Override
	public void onStateDisconnected() {
	}

	public void onStateFailToConnect(String address) {
	}

	@Override
	public void onRequestTimeout() {
	}	
	
    @Override
    public void onStateListen() {
    }

	@Override
	public void onStateNone() {
	}
}
