/*
 * Lazily created holder of the application Context, which FacebookSettings and the pro-version
 * check read; it stays null until setApplicationContext has been called.
 */
package com.taltenix.fbphoto.activity;

import android.content.Context;

public class AppContextData {
	private static AppContextData mSingleton;
	private Context mApplicationContext;

	public static AppContextData getInstance() {
		if (mSingleton == null)
			mSingleton = new AppContextData();
		return mSingleton;
	}

	public void setApplicationContext(Context context) {
		mApplicationContext = context;
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}
}
