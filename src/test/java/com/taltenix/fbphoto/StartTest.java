/*
 * Checks that the splash screen shows both labelled buttons and that "view downloaded" starts
 * LocalUsersActivity, using the next started intent that Robolectric records without running it.
 */
package com.taltenix.fbphoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.taltenix.fbphoto.activity.FbPhotoActivity;
import com.taltenix.fbphoto.activity.LocalUsersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StartTest {
	@Test
	public void splashShowsBothChoicesAndViewDownloadedOpensLocalUsers() {
		FbPhotoActivity activity = Robolectric.buildActivity(FbPhotoActivity.class).setup().get();
		Button online = activity.findViewById(R.id.buttonViewOnline);
		Button downloaded = activity.findViewById(R.id.buttonViewDownload);
		assertEquals(activity.getString(R.string.view_online), online.getText().toString());
		assertEquals(activity.getString(R.string.view_download), downloaded.getText().toString());

		downloaded.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalUsersActivity.class.getName(), next.getComponent().getClassName());
	}
}
