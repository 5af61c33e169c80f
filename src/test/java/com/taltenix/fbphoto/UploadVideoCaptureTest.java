/*
 * Covers uploading a video from the media store and the camera and camcorder commands. Video and
 * photo rows go through the same RoboCursor helpers as UploadPhotoTest. Items 5 and 7 of the My
 * Albums list must only toast until an activity that answers the still-camera action is
 * registered. After a capture, the picker must ask the store only for items added since the
 * capture started.
 */
package com.taltenix.fbphoto;

import static com.taltenix.fbphoto.UploadPhotoTest.click;
import static com.taltenix.fbphoto.UploadPhotoTest.find;
import static com.taltenix.fbphoto.UploadPhotoTest.graph;
import static com.taltenix.fbphoto.UploadPhotoTest.next;
import static com.taltenix.fbphoto.UploadPhotoTest.openMyAlbums;
import static com.taltenix.fbphoto.UploadPhotoTest.row;
import static com.taltenix.fbphoto.UploadPhotoTest.setMedia;
import static com.taltenix.fbphoto.UploadPhotoTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.EditText;

import com.taltenix.fbphoto.activity.MyAlbumActivity;
import com.taltenix.fbphoto.activity.PhotoUploadSelectActivityEx;
import com.taltenix.fbphoto.imageview.LargePhotoView;
import com.taltenix.fbphoto.mediastore.MyImageManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class UploadVideoCaptureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		UploadPhotoTest.reset();
	}

	@Test
	public void uploadVideoFromMediaStoreToUploadedVideos() throws Exception {
		File clip = tmp.newFile("clip.mp4");
		// A small fixed byte array stored as the clip. The test later compares it byte for byte
		// with what the server serves for the upload.
		byte[] bytes = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 't', '5'};
		Files.write(clip.toPath(), bytes);
		Object[] video = row(7001, clip.getPath(), "Camera");
		// A size of 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647). The next line checks
		// that fileSize keeps it without overflowing.
		video[4] = 3_000_000_000L;
		setMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
		assertEquals(3_000_000_000L, MyImageManager.getVideoList(null, 0, 500).get(0).fileSize);

		MyAlbumActivity my = openMyAlbums();
		// Item 6 opens the picker on the store's videos, titled "Videos".
		click(my.findViewById(R.id.listMyInfo), 6);
		PhotoUploadSelectActivityEx picker = next(my, PhotoUploadSelectActivityEx.class);
		assertEquals("Videos", text(picker, R.id.textSubTitle1));
		AbsListView grid = picker.findViewById(R.id.gridViewPhoto);
		TestUtil.waitFor("grid", () -> grid.getChildCount() == 1);
		click(grid, 0);
		LargePhotoView large = picker.findViewById(R.id.largeView);
		((EditText) large.findViewById(R.id.editTextCaption)).setText("Birthday");
		large.findViewById(R.id.buttonClose).performClick();
		assertEquals("1 selected", text(picker, R.id.textSubTitle2));

		picker.findViewById(R.id.buttonUpload).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.buttonUploadOK).performClick();
		TestUtil.waitFor("queued", picker::isFinishing);
		TestUtil.waitFor("uploaded video", () -> graph("me/videos/uploaded").length() == 2);
		String source = find(graph("me/videos/uploaded"), "Birthday").getString("source");
		// The source URL points at the server's files/<id>.mp4, which returns the stored upload,
		// so the download must equal the bytes written.
		try (InputStream in = new URL(source).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		assertEquals(2, graph("me/albums").length());
	}

	@Test
	public void captureCommandsNeedCameraAppAndPickItemsNewerThanCapture() throws Exception {
		MyAlbumActivity my = openMyAlbums();
		AbsListView commands = my.findViewById(R.id.listMyInfo);
		// With no matching app installed, both capture commands only toast and start nothing.
		click(commands, 5);
		assertEquals(my.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
		click(commands, 7);
		assertEquals(my.getString(R.string.no_camcorder), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(my).getNextStartedActivity());

		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		ShadowPackageManager packages = shadowOf(my.getPackageManager());
		packages.addActivityIfNotPresent(camera);
		// The filter needs the DEFAULT category, or the activity would not resolve for an implicit
		// intent.
		IntentFilter filter = new IntentFilter("android.media.action.STILL_IMAGE_CAMERA");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(camera, filter);
		// Taken in seconds, to bracket the picker's timeLaterThan extra.
		long before = System.currentTimeMillis() / 1000;
		click(commands, 5);
		ShadowActivity.IntentForResult capture = shadowOf(my).getNextStartedActivityForResult();
		assertEquals("android.media.action.STILL_IMAGE_CAMERA", capture.intent.getAction());
		assertEquals(0, capture.requestCode);

		String shot = UploadPhotoTest.jpeg(tmp.getRoot(), "shot.jpg", 32, 24);
		// The new shot is put in the store before the result arrives, because the picker queries
		// it right away.
		RoboCursor store = setMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(9, shot, "Camera"));
		shadowOf(my).receiveResult(capture.intent, Activity.RESULT_OK, null);
		PhotoUploadSelectActivityEx picker = next(my, PhotoUploadSelectActivityEx.class);
		long later = picker.getIntent().getLongExtra("timeLaterThan", 0);
		assertTrue(later >= before && later <= System.currentTimeMillis() / 1000);
		// RoboCursor only records the query and does not filter. The one grid item is therefore
		// the single row given, and the selection shows the date_added filter with timeLaterThan
		// as its argument.
		assertEquals("date_added > ?", store.selection);
		assertArrayEquals(new String[] {String.valueOf(later)}, store.selectionArgs);
		AbsListView grid = picker.findViewById(R.id.gridViewPhoto);
		assertEquals(1, grid.getAdapter().getCount());
	}
}
