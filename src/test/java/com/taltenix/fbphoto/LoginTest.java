/*
 * Drives the login flow through the Graph server on the local host. Tapping "view online" on the
 * splash starts FacebookLogin for a result, and handOver feeds the server's sign-in redirect to
 * the login WebView's client. The test then returns the login result to the splash screen. setUp
 * starts the server, drops any saved token and clears MyInfo, so each test starts logged out. The
 * last test checks the main screen's three tabs and that logging out clears the session.
 */
package com.taltenix.fbphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.taltenix.fbphoto.activity.DownloadActivity;
import com.taltenix.fbphoto.activity.FacebookLogin;
import com.taltenix.fbphoto.activity.FbPhotoActivity;
import com.taltenix.fbphoto.activity.MainUIActivity;
import com.taltenix.fbphoto.activity.MyAlbumActivity;
import com.taltenix.fbphoto.activity.MyFriendsActivity;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.MyInfo;
import com.taltenix.fbphoto.dataagent.DataCenter;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import graph.GraphServer;

@RunWith(AppTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() {
		GraphServer.start();
		FacebookSettings.getInstance().setAuthToken(null);
		DataCenter.getInstance().mMyInfo.clearAllData();
	}

	private static FbPhotoActivity clickViewOnline() {
		FbPhotoActivity splash = Robolectric.buildActivity(FbPhotoActivity.class).setup().get();
		splash.findViewById(R.id.buttonViewOnline).performClick();
		return splash;
	}

	/**
	 * Redirects are not followed, so the 302 and its Location header can be read directly. The
	 * server's oauth handler builds that header from redirect_uri, with the token in the fragment.
	 */
	private static String redirectOf(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		return conn.getHeaderField("Location");
	}

	/**
	 * Takes the last URL the login WebView loaded and sends it to the server. It then hands the
	 * redirect target to shouldOverrideUrlLoading, as a real WebView would on navigation. The
	 * regex removes the parameter and one following '&', for example "a=1&redirect_uri=x&b=2"
	 * becomes "a=1&b=2". The return value tells whether the client consumed the URL.
	 */
	private static boolean handOver(FacebookLogin login, boolean dropRedirectUri) throws Exception {
		WebView web = login.findViewById(R.id.fb_login);
		ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		if (dropRedirectUri)
			url = url.replaceAll("redirect_uri=[^&]*&?", "");
		return shadow.getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(url));
	}

	@Test
	public void viewOnlineLogsInThroughOAuthThenKeepsTheSession() throws Exception {
		FbPhotoActivity splash = clickViewOnline();
		Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(FacebookLogin.class.getName(), intent.getComponent().getClassName());

		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, intent).setup().get();
		assertTrue(handOver(login, false));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String token = FacebookSettings.getInstance().getAuthToken();
		// Tokens issued by the server start with "STUB", so this shows the saved token came from
		// the redirect.
		assertTrue(token.startsWith("STUB"));

		shadowOf(splash).receiveResult(intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals(MainUIActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		shadowOf(splash).clearNextStartedActivities();
		// With a token saved, a second tap goes straight to MainUIActivity. The assertNull after
		// it shows that no login screen was started as well.
		FbPhotoActivity again = clickViewOnline();
		assertEquals(MainUIActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(token, FacebookSettings.getInstance().getAuthToken());
	}

	@Test
	public void errorRedirectSavesNothingLoadErrorCancelsAndCancelShowsFailedToast() throws Exception {
		FbPhotoActivity splash = clickViewOnline();
		Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, intent).setup().get();
		// Without redirect_uri the server redirects to an error URL. The client still consumes it,
		// but the activity must not finish and no session may be saved.
		assertTrue(handOver(login, true));
		assertFalse(login.isFinishing());
		assertFalse(FacebookSettings.getInstance().isSessionValid());

		WebView web = login.findViewById(R.id.fb_login);
		// Simulates a page load failure (error code -2). The error dialog's button then ends the
		// login with RESULT_CANCELED.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		error.findViewById(R.id.BtnDialog).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());

		shadowOf(splash).clearNextStartedActivities();
		// A cancelled result must show the failure toast and start no other activity.
		shadowOf(splash).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(splash.getString(R.string.failed_to_login), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void mainScreenHasThreeTabsAndLogOutClearsSession() {
		// A valid token and loaded profile data are set up before MainUIActivity starts. waitFor
		// pumps the main looper until the background request has posted its result.
		FacebookSettings.getInstance().setAuthToken(GraphServer.issueToken());
		MyInfo myInfo = DataCenter.getInstance().mMyInfo;
		DataCenter.getInstance().requestHttpTask(myInfo);
		TestUtil.waitFor("my data", myInfo::isDataReady);

		MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		Class<?>[] expected = {MyAlbumActivity.class, MyFriendsActivity.class, DownloadActivity.class};
		String[] tags = {"my_albums", "friends", "transfer"};
		int[] labels = {R.string.my_albums, R.string.friends, R.string.transfer};
		for (int i = 0; i < 3; i++) {
			// Each tab is looked up by its tag and checked for its label and the activity its
			// content intent names.
			ShadowTabHost.ShadowTabSpec tab = shadowOf(tabs.getSpecByTag(tags[i]));
			assertEquals(main.getString(labels[i]), tab.getIndicatorLabel());
			assertEquals(expected[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
		}

		// clickMenuItem returns true only when the menu handled the item. Logout must clear the
		// token and the profile data and lists, and finish the screen.
		assertTrue(shadowOf(main).clickMenuItem(R.id.logout));
		assertFalse(FacebookSettings.getInstance().isSessionValid());
		assertFalse(myInfo.isDataReady());
		assertTrue(myInfo.albumList.isEmpty() && myInfo.friendList.isEmpty());
		assertTrue(main.isFinishing());
	}
}
