/*
 * Tab container: each of its three tabs hosts a separate activity started from an Intent, so each
 * tab keeps its own lifecycle. The options menu offers logout, which wipes the token and the
 * cached user data and then closes this screen.
 */
package com.taltenix.fbphoto.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.dataagent.DataCenter;

/**
 * Main screen: tabs for the user's albums, the friends and the transfers.
 */
@SuppressWarnings("deprecation")
public class MainUIActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_ui);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "my_albums", R.string.my_albums, MyAlbumActivity.class);
		addTab(tabHost, "friends", R.string.friends, MyFriendsActivity.class);
		addTab(tabHost, "transfer", R.string.transfer, DownloadActivity.class);
	}

	private void addTab(TabHost tabHost, String tag, int titleId, Class<?> activityClass) {
		// The tag names the tab inside the TabHost, and the title comes from a string resource;
		// the content is the activity that the Intent starts.
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getText(titleId))
				.setContent(new Intent(this, activityClass)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.logout) {
			// setAuthToken also writes the null token to the preferences, so a later
			// isSessionValid check reads no token; the cached user data is cleared before the
			// screen finishes.
			FacebookSettings.getInstance().setAuthToken(null);
			DataCenter.getInstance().mMyInfo.clearAllData();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
