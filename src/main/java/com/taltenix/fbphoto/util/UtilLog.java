/*
 * Sends debug messages to Log.d only in debug builds and drops them otherwise.
 */
package com.taltenix.fbphoto.util;

import android.util.Log;

import com.taltenix.fbphoto.BuildConfig;

public class UtilLog {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}
}
