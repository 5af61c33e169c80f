package com.taltenix.fbphoto.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.FacebookSettings;

/**
 * Base of the app's screens: the loading dialog (id 1), the ad slot and the login callback.
 */
public class ActivityEx extends Activity {

	/**
	 * Stand-in for the ad network's banner: this build has no ad service, so nothing is added.
	 */
	protected void addAds() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 is the loading dialog that dismissDialog removes; any other id is left to the
		// platform.
		if (id == 1) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getText(R.string.loading));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * removeDialog drops the cached dialog, so the next showDialog(1) builds a new one.
	 */
	protected void dismissDialog() {
		removeDialog(1);
	}

	/**
	 * The token from the login answer is kept both in the Graph client and in the preferences.
	 */
	public void onComplete(Bundle values) {
		FacebookSettings.getInstance().setAuthToken(values.getString("access_token"));
	}
}
