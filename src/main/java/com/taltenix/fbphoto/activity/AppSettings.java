package com.taltenix.fbphoto.activity;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The pro version is a separate key app; this app runs as the free version unless it is installed
 * and signed like this one.
 */
public class AppSettings {
	static final String PRO_KEY_PACKAGE = "com.taltenix.fbphotopro";

	/**
	 * True as soon as the key package is installed, whatever its signature. Only
	 * isProVersionVerified compares signatures.
	 */
	public static boolean isProVersion() {
		try {
			AppContextData.getInstance().getApplicationContext().getPackageManager().getPackageInfo(PRO_KEY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Only SIGNATURE_MATCH counts, so an absent key package or a differently signed one gives
	 * false.
	 */
	public static boolean isProVersionVerified(Activity activity) {
		return activity.getPackageManager().checkSignatures(activity.getPackageName(), PRO_KEY_PACKAGE)
				== PackageManager.SIGNATURE_MATCH;
	}
}
