/*
 * Singleton that pairs the Graph client's in-memory token with a copy kept in private preferences.
 * setAuthToken writes to both, while isSessionValid reloads the client's token from the
 * preferences before checking it. Preferences come from AppContextData, so its context must be set
 * before any token call.
 */
package com.taltenix.fbphoto.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.taltenix.fbphoto.activity.AppContextData;
import com.taltenix.fbphoto.sdk.Facebook;

/**
 * Holds the Graph client and keeps its access token in the app's preferences.
 */
public class FacebookSettings {
	private static final String PREFS_NAME = "facebook_session";
	private static final String KEY_TOKEN = "access_token";
	private static FacebookSettings mSingleton;

	public Facebook mFacebook = new Facebook();

	public static FacebookSettings getInstance() {
		if (mSingleton == null)
			mSingleton = new FacebookSettings();
		return mSingleton;
	}

	/**
	 * The preferences are fetched on each call through AppContextData, which must already hold a
	 * context.
	 */
	private SharedPreferences getPreferences() {
		return AppContextData.getInstance().getApplicationContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setAuthToken(String token) {
		mFacebook.setAccessToken(token);
		// commit writes synchronously; a null token removes the key, so isSessionValid then reads
		// its default of null.
		getPreferences().edit().putString(KEY_TOKEN, token).commit();
	}

	public String getAuthToken() {
		return mFacebook.getAccessToken();
	}

	public boolean isSessionValid() {
		// The stored token overwrites the in-memory one on each check.
		mFacebook.setAccessToken(getPreferences().getString(KEY_TOKEN, null));
		return mFacebook.isSessionValid();
	}

	public static String getDownloadStorageFolder() {
		// The path ends with a slash, so file names can be appended directly.
		return Environment.getExternalStorageDirectory().getPath() + "/fbphoto/";
	}
}
