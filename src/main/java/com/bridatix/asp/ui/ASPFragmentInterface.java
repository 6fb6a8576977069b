/*
 * Looks up a fragment by its tag string.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;

public interface ASPFragmentInterface {
	Fragment getFragmentByTag(String tag);
}
