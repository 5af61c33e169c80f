/*
 * Covers uploading local photos end to end: the My Albums list, then the folder list, then the
 * photo picker with its large view and captions, then the album dialog. Each result is then read
 * back from the Graph server through the app's own client. Local folders are fed to the app as a
 * RoboCursor set for a MediaStore URI. The static helpers here (reset, setMedia, row, jpeg, click,
 * next, text, graph, find, openMyAlbums) are also used by UploadVideoCaptureTest.
 */
package com.taltenix.fbphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.taltenix.fbphoto.activity.LocalUploadAlbumSelectActivity;
import com.taltenix.fbphoto.activity.MyAlbumActivity;
import com.taltenix.fbphoto.activity.PhotoUploadSelectActivityEx;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imageview.LargePhotoView;
import com.taltenix.fbphoto.transfer.TransferFileManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import graph.GraphServer;

@RunWith(AppTestRunner.class)
public class UploadPhotoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		reset();
	}

	/**
	 * Puts the shared state back before each test. The server starts only once per JVM, so reset
	 * reloads its data, and a fresh token replaces any cleared by an earlier logout. The profile
	 * and current album are dropped. A paused transfer manager is resumed so that queued uploads
	 * actually run.
	 */
	static void reset() {
		GraphServer.start();
		GraphServer.reset();
		FacebookSettings.getInstance().setAuthToken(GraphServer.issueToken());
		DataCenter.getInstance().mMyInfo.clearAllData();
		DataCenter.getInstance().setCurrentAlbum(null);
		if (TransferFileManager.getManager().isPause())
			TransferFileManager.getManager().resumeTransfer();
	}

	@Test
	public void uploadPhotoFolderCreatesAlbumWithCaptionedPhotos() throws Exception {
		File trip = new File(tmp.getRoot(), "Trip");
		jpeg(trip, "a.jpg", 64, 48);
		jpeg(trip, "b.jpg", 40, 30);
		String pet = jpeg(new File(tmp.getRoot(), "Pets"), "p.jpg", 20, 20);
		// The store lists only a.jpg for Trip, yet the folder row below must read "(2 photos)". So
		// the count has to come from the files on disk, not from the store's rows.
		setMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(1, trip + "/a.jpg", "Trip"), row(2, pet, "Pets"));

		MyAlbumActivity my = openMyAlbums();
		click(my.findViewById(R.id.listMyInfo), 4);
		LocalUploadAlbumSelectActivity folders = next(my, LocalUploadAlbumSelectActivity.class);
		AbsListView list = folders.findViewById(R.id.listLocalUploadAlbum);
		// Counts fill in after the rows first appear, so the test polls. rowText gives null until
		// a row exists.
		TestUtil.waitFor("folder counts", () -> "(2 photos)".equals(rowText(list, 0, R.id.textAlbumNum))
				&& "(1 photos)".equals(rowText(list, 1, R.id.textAlbumNum)));
		assertEquals("Trip", rowText(list, 0, R.id.textName));

		click(list, 0);
		PhotoUploadSelectActivityEx picker = next(folders, PhotoUploadSelectActivityEx.class);
		assertEquals("Trip", text(picker, R.id.textSubTitle1));
		LocalAlbum folder = (LocalAlbum) DataCenter.getInstance().getCurrentAlbum();
		assertEquals(trip.getPath(), folder.albumPath);
		AbsListView grid = picker.findViewById(R.id.gridViewPhoto);
		LargePhotoView large = picker.findViewById(R.id.largeView);
		TestUtil.waitFor("grid", () -> grid.getChildCount() == 2);
		// Tapping a photo opens the large view. Closing it keeps the caption and counts the photo
		// as selected.
		click(grid, 0);
		assertEquals(View.VISIBLE, large.getVisibility());
		((EditText) large.findViewById(R.id.editTextCaption)).setText("Sunset");
		large.findViewById(R.id.buttonClose).performClick();
		assertEquals(View.GONE, large.getVisibility());
		assertEquals("1 selected", text(picker, R.id.textSubTitle2));
		click(grid, 1);
		// Selects the second photo with an upward swipe in the large view instead of the close
		// button.
		flingUp(large);
		assertEquals("2 selected", text(picker, R.id.textSubTitle2));

		picker.findViewById(R.id.buttonUpload).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.editAlbumName);
		// The album name defaults to the folder's name and is renamed here before OK.
		assertEquals("Trip", name.getText().toString());
		name.setText("Trip 2024");
		((EditText) dialog.findViewById(R.id.editTextDesc)).setText("Beach days");
		dialog.findViewById(R.id.buttonUploadOK).performClick();
		TestUtil.waitFor("queued", picker::isFinishing);
		assertEquals(picker.getString(R.string.file_is_in_the_upload_queue), ShadowToast.getTextOfLatestToast());

		JSONObject album = find(graph("me/albums"), "Trip 2024");
		assertEquals("Beach days", album.getString("description"));
		String photosPath = album.getString("id") + "/photos";
		TestUtil.waitFor("uploaded photos", () -> graph(photosPath).length() == 2);
		JSONArray photos = graph(photosPath);
		for (int i = 0; i < 2; i++) {
			// The captioned photo is named "Sunset". The uncaptioned one gets the album
			// description instead. The widths match the local files because the server reads the
			// dimensions from the uploaded bytes.
			assertEquals(i == 0 ? "Sunset" : "Beach days", photos.getJSONObject(i).getString("name"));
			assertEquals(ImageIO.read(new File(folder.photoList.get(i).photoUrl_Large)).getWidth(),
					photos.getJSONObject(i).getInt("width"));
		}
	}

	@Test
	public void pickerRemoveUnselectsAndEmptyUploadAsksForPhotos() throws Exception {
		// One photo with an empty caption. Upload with nothing selected must only toast, and open
		// no dialog.
		PhotoUploadSelectActivityEx picker = openPicker("");
		LargePhotoView large = picker.findViewById(R.id.largeView);
		picker.findViewById(R.id.buttonUpload).performClick();
		assertEquals(picker.getString(R.string.please_select_photo), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		click(picker.findViewById(R.id.gridViewPhoto), 0);
		large.findViewById(R.id.buttonClose).performClick();
		assertEquals("1 selected", text(picker, R.id.textSubTitle2));
		// Opening an already selected photo and pressing Remove hides the view and drops the count
		// back to zero.
		click(picker.findViewById(R.id.gridViewPhoto), 0);
		large.findViewById(R.id.buttonRemove).performClick();
		assertEquals(View.GONE, large.getVisibility());
		assertEquals("0 selected", text(picker, R.id.textSubTitle2));
	}

	@Test
	public void largeViewDoesNotCarryCaptionToNextPhoto() throws Exception {
		// The first photo has a caption and the second none (null). Switching photos must clear
		// the field, and closing stores "" rather than null.
		PhotoUploadSelectActivityEx picker = openPicker("Old caption", null);
		AbsListView grid = picker.findViewById(R.id.gridViewPhoto);
		LargePhotoView large = picker.findViewById(R.id.largeView);
		click(grid, 0);
		EditText caption = large.findViewById(R.id.editTextCaption);
		assertEquals("Old caption", caption.getText().toString());
		large.findViewById(R.id.buttonClose).performClick();
		click(grid, 1);
		assertEquals("", caption.getText().toString());
		large.findViewById(R.id.buttonClose).performClick();
		assertEquals("", ((LocalAlbum) DataCenter.getInstance().getCurrentAlbum()).photoList.get(1).caption);
	}

	/**
	 * Builds the folder in memory instead of through the media store. Each photo's id and all
	 * three URLs point to the same temporary JPEG. The album must be current before the picker
	 * starts, and the wait ends once the grid has laid out one child per caption.
	 */
	private PhotoUploadSelectActivityEx openPicker(String... captions) throws Exception {
		LocalAlbum folder = new LocalAlbum();
		for (int i = 0; i < captions.length; i++) {
			Photo photo = new Photo("", "", "", "");
			photo.photoUrl_Large = photo.photoUrl_Small = photo.photoUrl_Tiny = photo.id =
					jpeg(tmp.getRoot(), i + ".jpg", 30, 20);
			photo.caption = captions[i];
			folder.photoList.add(photo);
		}
		DataCenter.getInstance().setCurrentAlbum(folder);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoUploadSelectActivityEx.class);
		PhotoUploadSelectActivityEx picker = Robolectric.buildActivity(PhotoUploadSelectActivityEx.class, intent)
				.setup().get();
		AbsListView grid = picker.findViewById(R.id.gridViewPhoto);
		TestUtil.waitFor("grid", () -> grid.getChildCount() == captions.length);
		return picker;
	}

	static MyAlbumActivity openMyAlbums() {
		MyAlbumActivity my = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
		TestUtil.waitFor("profile", () -> DataCenter.getInstance().mMyInfo.isDataReady());
		return my;
	}

	/**
	 * The column order must match row(). The returned cursor lets callers check the selection the
	 * app queried with.
	 */
	static RoboCursor setMedia(Uri uri, Object[]... rows) {
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList("_id", "_data", "datetaken", "date_added", "_size",
				"bucket_display_name", "bucket_id", "duration"));
		cursor.setResults(rows);
		// Robolectric's FakeMediaProvider would answer "media" before any shadow cursor.
		ShadowContentResolver.registerProviderInternal("media", null);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
		return cursor;
	}

	/**
	 * Values follow setMedia's column order. For example, row(1, ".../a.jpg", "Trip") gives id 1,
	 * the path, two fixed timestamps, the file length as an int (0 if the file is missing),
	 * "Trip", the name's hash as bucket id and a duration of 4000.
	 */
	static Object[] row(int id, String path, String bucket) {
		return new Object[] {id, path, 1700000000, 1700000000, (int) new File(path).length(), bucket,
				String.valueOf(bucket.hashCode()), 4000};
	}

	/**
	 * Creates missing directories and writes an all-black w×h RGB JPEG, returning its path for use
	 * as a media row or photo URL.
	 */
	static String jpeg(File dir, String name, int w, int h) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	/**
	 * Converts an adapter position into a child index. For example, position 4 with first visible
	 * position 0 clicks child 4. The item id passed is always 0.
	 */
	static void click(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String rowText(AbsListView list, int position, int id) {
		View row = list.getChildAt(position);
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A 300-pixel upward swipe within 20 ms, from y 500 through 350 to 200 at x 100.
	 */
	static void flingUp(View view) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 350, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	/**
	 * Makes a GET with the app's own client and current token and returns the "data" array.
	 * Checked exceptions become AssertionError so that lambdas passed to waitFor can call it.
	 */
	static JSONArray graph(String path) {
		try {
			return new JSONObject(FacebookSettings.getInstance().mFacebook.request(path, new Bundle(), "GET"))
					.getJSONArray("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the first entry whose name matches. If none does, the error message includes the
	 * whole array.
	 */
	static JSONObject find(JSONArray data, String name) throws Exception {
		for (int i = 0; i < data.length(); i++) {
			if (name.equals(data.getJSONObject(i).optString("name")))
				return data.getJSONObject(i);
		}
		throw new AssertionError(name + " not in " + data);
	}
}
