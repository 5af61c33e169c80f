/*
 * Robolectric tests of photos already on disk: the downloaded users, albums and viewer screens,
 * deleting from the viewer, and decode sizes for local files. Real JPEGs are written with ImageIO
 * under the download storage folder in a user, album, file layout, and user.pic in a user folder
 * holds that user's picture. Invalid image data decodes to null, as on a device.
 */
package com.taltenix.fbphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltenix.fbphoto.activity.FbPhotoActivity;
import com.taltenix.fbphoto.activity.LocalAlbumListActivity;
import com.taltenix.fbphoto.activity.LocalUsersActivity;
import com.taltenix.fbphoto.activity.SinglePhotoActivity;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.LocalUser;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.util.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(AppTestRunner.class)
public class DownloadedPhotosTest {
	@Before
	public void decodeMissingFilesAsDevicesDo() {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	private static File file(String path) {
		return new File(FacebookSettings.getDownloadStorageFolder(), path);
	}

	/**
	 * Writes an all-black JPEG of the given size and creates parent folders; the assert fails the
	 * test if ImageIO has no jpg writer.
	 */
	private static File jpeg(String path, int w, int h) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f));
		return f;
	}

	/**
	 * Depth-first search for a shown view tagged with a Photo whose large URL ends in /fileName;
	 * the slash keeps a.jpg from matching e.g. ba.jpg, and isShown skips hidden cells.
	 */
	private static View findPhotoView(View view, String fileName) {
		if (view.isShown() && view.getTag() instanceof Photo
				&& ((Photo) view.getTag()).photoUrl_Large.endsWith("/" + fileName))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findPhotoView(((ViewGroup) view).getChildAt(i), fileName);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static List<String> rowTexts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	/**
	 * Users are listed by folder name in alphabetical order with album counts, and Dana Fry's
	 * empty folder counts 0. Alex's header shows user.pic, and both albums fill their photos.
	 * Tapping b.jpg opens the viewer at its index with Holiday as current album, and tapping
	 * clip.mp4 asks for a video viewer on the file path.
	 */
	@Test
	public void viewDownloadedListsUsersAlbumsAndOpensPhotoOrVideo() throws Exception {
		jpeg("Carl Ode/Mountains/m.jpg", 40, 30);
		jpeg("Alex Doe/user.pic", 60, 40);
		jpeg("Alex Doe/Holiday/a.jpg", 80, 60);
		jpeg("Alex Doe/Holiday/b.jpg", 80, 60);
		// A small file that is not a JPEG, named clip.mp4, which the album must list as a video
		// entry.
		try (FileOutputStream out = new FileOutputStream(file("Alex Doe/Holiday/clip.mp4"))) {
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		}
		jpeg("Alex Doe/Family/c.jpg", 80, 60);
		// An empty user folder, listed with 0 albums.
		file("Dana Fry").mkdirs();

		FbPhotoActivity splash = Robolectric.buildActivity(FbPhotoActivity.class).setup().get();
		splash.findViewById(R.id.buttonViewDownload).performClick();
		LocalUsersActivity users = Robolectric.buildActivity(LocalUsersActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		ListView userList = users.findViewById(R.id.listLocalUsers);
		// Counts are filled in after the scan, so they are awaited before the order is checked.
		TestUtil.waitFor("users' album counts", () -> rowTexts(userList, R.id.textAlbumNum)
				.containsAll(Arrays.asList("(2 albums)", "(1 albums)")));
		assertEquals(Arrays.asList("Alex Doe", "Carl Ode", "Dana Fry"), rowTexts(userList, R.id.textName));
		assertEquals(Arrays.asList("(2 albums)", "(1 albums)", "(0 albums)"), rowTexts(userList, R.id.textAlbumNum));

		userList.performItemClick(userList.getChildAt(0), 0, 0);
		Intent next = shadowOf(users).getNextStartedActivity();
		assertEquals(LocalAlbumListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("userIndex", -1));
		LocalAlbumListActivity albums = Robolectric.buildActivity(LocalAlbumListActivity.class, next).setup().get();
		View header = albums.findViewById(R.id.linearLayoutUserProfile);
		assertEquals("Alex Doe", ((TextView) header.findViewById(R.id.textName)).getText().toString());
		ImageView profile = header.findViewById(R.id.imageProfile);
		ListView albumList = albums.findViewById(R.id.listAlbums);
		TestUtil.waitFor("both albums' photos and the user picture", () -> findPhotoView(albumList, "b.jpg") != null
				&& findPhotoView(albumList, "c.jpg") != null && profile.getDrawable() instanceof BitmapDrawable);
		Bitmap picture = ((BitmapDrawable) profile.getDrawable()).getBitmap();
		// The header shows user.pic at its stored 60 x 40 size.
		assertEquals(60, picture.getWidth());
		assertEquals(40, picture.getHeight());

		LocalUser alex = DataCenter.getInstance().mLocalInfo.userList.get(0);
		// Album order on disk is not fixed, so Holiday is picked by name from index 0 or 1.
		LocalAlbum holiday = alex.albumList.get(alex.albumList.get(0).name.equals("Holiday") ? 0 : 1);
		// a.jpg, b.jpg and clip.mp4; user.pic lies in the user folder, not in the album.
		assertEquals(3, holiday.photoList.size());
		Photo b = (Photo) findPhotoView(albumList, "b.jpg").getTag();
		findPhotoView(albumList, "b.jpg").performClick();
		next = shadowOf(albums).getNextStartedActivity();
		assertEquals(SinglePhotoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(holiday.photoList.indexOf(b), next.getIntExtra("photoIndex", -1));
		assertSame(holiday, DataCenter.getInstance().getCurrentAlbum());

		findPhotoView(albumList, "clip.mp4").performClick();
		next = shadowOf(albums).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("video/*", next.getType());
		assertEquals(file("Alex Doe/Holiday/clip.mp4").getPath(), next.getData().toString());

		// A wider layout, as after rotating, gives the rows already built more columns.
		albumList.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// After the wider layout, c.jpg must still be found among the rebuilt columns.
		albumList.layout(0, 0, 1000, 800);
		assertNotNull(findPhotoView(albumList, "c.jpg"));
	}

	/**
	 * Deleting the shown photo (index 1) removes its file, shows the success toast and drops it
	 * from the album, leaving the other photo alone. Deleting again after the remaining file was
	 * removed outside the viewer shows the failure toast, keeps the entry and leaves the viewer
	 * open.
	 */
	@Test
	public void deleteInDownloadedViewerRemovesFileOrReportsFailure() throws Exception {
		jpeg("Alex Doe/Holiday/a.jpg", 80, 60);
		jpeg("Alex Doe/Holiday/b.jpg", 80, 60);
		LocalAlbum album = new LocalAlbum();
		album.userName = "Alex Doe";
		album.name = "Holiday";
		// requestData scans Alex Doe/Holiday in the background, so the test polls until both files
		// are listed.
		album.requestData();
		TestUtil.waitFor("album scan", () -> album.photoList.size() == 2);
		DataCenter.getInstance().setCurrentAlbum(album);
		Photo shown = album.photoList.get(1);
		Photo other = album.photoList.get(0);

		SinglePhotoActivity viewer = Robolectric.buildActivity(SinglePhotoActivity.class,
				new Intent().putExtra("photoIndex", 1)).setup().get();
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.deletePhoto));
		assertFalse(new File(shown.photoUrl_Large).exists());
		assertTrue(new File(other.photoUrl_Large).exists());
		assertEquals(viewer.getString(R.string.delete_photo_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals(1, album.photoList.size());
		assertSame(other, album.photoList.get(0));

		// Removing the file first makes the next delete fail.
		assertTrue(new File(other.photoUrl_Large).delete());
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.deletePhoto));
		assertEquals(viewer.getString(R.string.delete_photo_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, album.photoList.size());
		assertFalse(viewer.isFinishing());
	}

	/**
	 * From a 1200 x 800 file, a 200 x 200 thumbnail request decodes to at least 300 x 200, keeping
	 * the aspect so the short side still covers the request. A 600 x 600 request scales to exactly
	 * 600 x 400, fitting inside it.
	 */
	@Test
	public void localPhotoDecodesAtLeastAskedSizeForThumbnailsAndWithinItForLargeTargets() throws Exception {
		File photo = jpeg("photo.jpg", 1200, 800);
		Bitmap thumb = ImageUtils.decodePhoto(photo.getPath(), 200, 200);
		assertNotNull(thumb);
		assertTrue(thumb.getWidth() + "x" + thumb.getHeight(), thumb.getWidth() >= 300 && thumb.getHeight() >= 200);

		Bitmap large = ImageUtils.decodePhoto(photo.getPath(), 600, 600);
		assertEquals(600, large.getWidth());
		assertEquals(400, large.getHeight());
	}
}
