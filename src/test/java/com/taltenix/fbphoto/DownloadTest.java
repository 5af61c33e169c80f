/*
 * Robolectric tests of downloading: download-all for a user's albums, the transfers tab with its
 * current set and records, and screens that stop following events once closed. TransferFileManager
 * is a shared singleton, so setUp empties its queue and records, resumes it if paused and waits
 * until nothing is transferring. My data is loaded fresh before each test. Saved files are
 * compared byte for byte with the same paths fetched from the Graph host, under the download
 * folder in a user name, then album name tree.
 */
package com.taltenix.fbphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltenix.fbphoto.activity.DownloadActivity;
import com.taltenix.fbphoto.activity.DownloadAllAlbumActivity;
import com.taltenix.fbphoto.activity.UserAlbumListActivity;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.MyInfo;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.transfer.TransferFbObjectSet;
import com.taltenix.fbphoto.transfer.TransferFileManager;
import com.taltenix.fbphoto.transfer.TransferUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import graph.GraphServer;

@RunWith(AppTestRunner.class)
public class DownloadTest {
	/**
	 * The same singleton in every test, which is why setUp and tearDown reset it.
	 */
	private final TransferFileManager manager = TransferFileManager.getManager();
	/**
	 * Only the transfers-tab test registers one; unregistering in tearDown keeps it from hearing
	 * later tests.
	 */
	private TransferFileManager.TransferingListener listener;
	private final CountDownLatch gate = new CountDownLatch(1);

	@Before
	public void setUp() {
		GraphServer.start();
		GraphServer.reset();
		FacebookSettings.getInstance().setAuthToken(GraphServer.issueToken());
		MyInfo me = DataCenter.getInstance().mMyInfo;
		me.clearAllData();
		DataCenter.getInstance().requestHttpTask(me);
		TestUtil.waitFor("my data", me::isDataReady);
		manager.clearAllTransferingQueue();
		// Copied first, because removing by id changes the record list while it is walked.
		for (TransferFbObjectSet set : new ArrayList<>(manager.getTransferRecordList()))
			manager.removeFbObjectFromTransferQueue(set.id);
		// A pause left by an earlier test would stop new sets from starting.
		if (manager.isPause())
			manager.resumeTransfer();
		TestUtil.waitFor("no transfer running", () -> manager.getCurrentTransferFbObject() == null);
	}

	@After
	public void tearDown() {
		gate.countDown();
		manager.unregisterTransferingListener(listener);
	}

	/**
	 * An album with no photos to fetch (Gone, id 1999) is inserted second in bella's list. The
	 * walk reports each album in list order, and only Garden, with four photos, becomes a transfer
	 * set. Its photos are saved under bella Stone/Garden, and her picture is saved as user.pic.
	 */
	@Test
	public void downloadAllAlbumsReportsEachAlbumAndSavesThePhotosWithTheOwnersPicture() throws Exception {
		ActivityController<UserAlbumListActivity> albums = Robolectric.buildActivity(UserAlbumListActivity.class,
				new Intent().putExtra("userId", "201")).setup();
		// Opening the albums screen for 201 makes bella the current friend.
		Friend bella = DataCenter.getInstance().getCurrentFriend();
		TestUtil.waitFor("bella's albums", bella::isDataReady);
		Album gone = new Album(bella.id, bella.name);
		gone.id = "1999";
		gone.name = "Gone";
		bella.albumList.add(1, gone);

		albums.get().findViewById(R.id.buttonDownloadEx).performClick();
		Intent next = shadowOf(albums.get()).getNextStartedActivity();
		assertEquals(DownloadAllAlbumActivity.class.getName(), next.getComponent().getClassName());
		// Paused as when the next screen covers it.
		albums.pause();
		DownloadAllAlbumActivity walk = Robolectric.buildActivity(DownloadAllAlbumActivity.class, next).setup().get();
		Button button = walk.findViewById(R.id.buttonCancel);
		// The cancel button reads OK once every album has been handled.
		TestUtil.waitFor("the walk to end", () -> button.getText().toString().equals("OK"));
		assertEquals("-[Videos]-\nVideos can't be downloaded\n\n"
				+ "-[Gone]-\nNo photos were added to the download queue\n\n"
				+ "-[Garden]-\n4 photos added to the download queue\n\n"
				+ "-[Empty]-\nThere are no photos in this album\n\n",
				((TextView) walk.findViewById(R.id.textDownloadMessage)).getText().toString());

		// Only the album that added photos gets a record.
		assertEquals(1, manager.getTransferRecordList().size());
		TransferFbObjectSet garden = manager.getTransferRecordList().get(0);
		assertEquals("Garden", garden.displayName);
		TestUtil.waitFor("Garden downloaded", () -> garden.getTransferStatus() == TransferFbObjectSet.TRANSFER_STATUS_COMPLETE);
		assertEquals(0, garden.getTransferErrorNumber());
		// Folders are named after the user's name, not the id.
		String folder = FacebookSettings.getDownloadStorageFolder() + "bella Stone/";
		for (String id : new String[] {"2101", "2102", "2103", "2104"})
			assertArrayEquals(id, fetch("img/" + id + "_n.jpg"), read(folder + "Garden/" + id + "_n.jpg"));
		assertArrayEquals(fetch("201/picture"), read(folder + "user.pic"));
	}

	/**
	 * Pets, Cars and City are queued in that order, and Pets gets a fourth photo, 2399, that
	 * fails. Cars is paused partway, Pets' record is cleared and the waiting City set is removed.
	 * On resume only Cars' unfinished photos start, and a notification opening this tab remains.
	 */
	@Test
	public void transfersTabShowsTheCurrentSetAndRecordsAndClearsRemovesPausesAndResumes() throws Exception {
		Friend adam = null;
		for (Friend friend : DataCenter.getInstance().mMyInfo.friendList)
			if (friend.id.equals("203"))
				adam = friend;
		DataCenter.getInstance().requestHttpTask(adam);
		TestUtil.waitFor("adam's albums", adam::isDataReady);
		Album cars = album(adam, "Cars"), pets = album(adam, "Pets"), city = album(adam, "City");
		for (Album album : new Album[] {cars, pets, city})
			DataCenter.getInstance().requestHttpTask(album);
		TestUtil.waitFor("photo lists", () -> cars.isDataReady() && pets.isDataReady() && city.isDataReady());
		// A fourth Pets photo whose URL cannot be fetched, which gives the "1 failed" in Pets'
		// record.
		Photo lost = new Photo(adam.name, adam.id, pets.name, pets.id);
		lost.id = "2399";
		lost.photoUrl_Large = "https://graph.facebook.com/img/2399_n.jpg";
		lost.photoUrl_Small = "https://graph.facebook.com/img/2399_s.jpg";
		pets.photoList.add(lost);

		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		View current = activity.findViewById(R.id.downloadingView);
		ListView list = activity.findViewById(R.id.listDownload);
		Button pause = activity.findViewById(R.id.buttonPause);
		assertEquals("Pause", pause.getText().toString());
		assertEquals(View.GONE, current.getVisibility());
		List<String> started = new ArrayList<>();
		listener = (action, id, url, progress) -> {
			if (action == TransferFileManager.MSG_DOWNLOADING_PHOTO_START)
				started.add(id);
			return false;
		};
		manager.registerTransferingListener(listener);
		TransferFbObjectSet carsSet = TransferUtil.generateDownloadObjectSet(cars);
		manager.addFbObjectToTransferQueue(TransferUtil.generateDownloadObjectSet(pets));
		manager.addFbObjectToTransferQueue(carsSet);
		manager.addFbObjectToTransferQueue(TransferUtil.generateDownloadObjectSet(city));

		// "1 of 3" for Cars means Pets has finished and one Cars photo is done, so the bar shows
		// 33, 1 of 3 as a percentage rounded down.
		TestUtil.waitFor("Cars at 1 of 3", () -> "Cars".equals(text(current, R.id.textName))
				&& "1 of 3 downloaded".equals(text(current, R.id.textDownloadingInfo)));
		assertEquals(View.VISIBLE, current.getVisibility());
		assertEquals(33, ((ProgressBar) current.findViewById(R.id.progressDownload)).getProgress());
		pause.performClick();
		assertEquals("Resume", pause.getText().toString());
		// Waits until the manager reports no current set, so the remaining photos can be
		// collected.
		TestUtil.waitFor("the pause", () -> manager.getCurrentTransferFbObject() == null);
		// The Cars photos not yet complete at the pause, in set order; the resume must start
		// exactly these.
		List<String> left = new ArrayList<>();
		for (int i = 0; i < carsSet.size(); i++)
			if (carsSet.getSingleObject(i).transferStatus != TransferFbObjectSet.TRANSFER_STATUS_COMPLETE)
				left.add(carsSet.getSingleObject(i).fbObjectId);
		assertFalse(left.isEmpty());
		// Each row reads name|message|button, with (off) for a disabled button; the running set's
		// button is disabled.
		assertEquals("[Pets|3 photos downloaded, 1 failed|Clear, Cars||Downloading (off), City|Waiting to download 2 photos|Remove]",
				rows(list).toString());

		// Clear log drops only finished records; the running and waiting sets stay.
		activity.findViewById(R.id.buttonClearLog).performClick();
		assertEquals("[Cars||Downloading (off), City|Waiting to download 2 photos|Remove]", rows(list).toString());
		// Child 1 is City, the waiting set, whose button reads Remove.
		list.getChildAt(1).findViewById(R.id.buttonRemove).performClick();
		assertEquals("[Cars||Downloading (off)]", rows(list).toString());

		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Cleared so the notification checked at the end is one posted after the resume.
		notifications.cancelAll();
		// Reset so the listener records only the starts after the resume.
		started.clear();
		pause.performClick();
		assertEquals("Pause", pause.getText().toString());
		TestUtil.waitFor("Cars done", () -> carsSet.getTransferStatus() == TransferFbObjectSet.TRANSFER_STATUS_COMPLETE
				&& manager.getCurrentTransferFbObject() == null);
		// Resuming starts only the unfinished photos, none of those already done.
		assertEquals(left, started);
		assertEquals("[Cars|3 photos downloaded, 0 failed|Clear]", rows(list).toString());
		assertEquals(View.GONE, current.getVisibility());
		String folder = FacebookSettings.getDownloadStorageFolder() + "adam Zed/";
		for (String id : new String[] {"2301", "2302", "2303"})
			assertArrayEquals(id, fetch("img/" + id + "_n.jpg"), read(folder + "Cars/" + id + "_n.jpg"));
		// City was removed before it started, so no folder was made for it.
		assertFalse(new File(folder + "City").exists());

		// Notification id 1 is still present after Cars finishes, and its content intent opens
		// DownloadActivity.
		Notification done = shadowOf(notifications).getNotification(1);
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(DownloadActivity.class.getName(), open.getComponent().getClassName());
	}

	/**
	 * A download-all screen destroyed while its photo fetch is held must write no message and
	 * queue nothing when the photos arrive. A transfers tab destroyed before a set runs must not
	 * show that set's name.
	 */
	@Test
	public void closedDownloadAllAndTransfersScreensNoLongerFollowTheirEvents() {
		// Carl is built by hand with one album, so the walk has a single fetch to hold.
		Friend carl = new Friend("202");
		carl.name = "Carl Ode";
		Album mountains = new Album(carl.id, carl.name);
		mountains.id = "1201";
		mountains.name = "Mountains";
		carl.albumList.add(mountains);
		DataCenter.getInstance().setCurrentUser(carl);
		// Holds the pool, so the album's photo fetch waits until the screen is destroyed.
		HttpQueueTest.Task.occupyPool(gate);
		ActivityController<DownloadAllAlbumActivity> walk = Robolectric.buildActivity(DownloadAllAlbumActivity.class).setup();
		TestUtil.waitFor("the album fetch", () -> text(walk.get().findViewById(android.R.id.content), R.id.textDownload)
				.startsWith("[Mountains]"));
		walk.pause().stop().destroy();
		gate.countDown();
		TestUtil.waitFor("the photo list", mountains::isDataReady);
		// Runs main-looper tasks due in the next two seconds, so any late update would have
		// reached the closed screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// An empty message and no record show that the destroyed screen ignored the arrival.
		assertEquals("", text(walk.get().findViewById(android.R.id.content), R.id.textDownloadMessage));
		assertTrue(manager.getTransferRecordList().isEmpty());

		ActivityController<DownloadActivity> tab = Robolectric.buildActivity(DownloadActivity.class).setup();
		View current = tab.get().findViewById(R.id.downloadingView);
		tab.pause().stop().destroy();
		TransferFbObjectSet set = TransferUtil.generateDownloadObjectSet(mountains);
		manager.addFbObjectToTransferQueue(set);
		TestUtil.waitFor("Mountains downloaded", () -> set.getTransferStatus() == TransferFbObjectSet.TRANSFER_STATUS_COMPLETE
				&& manager.getCurrentTransferFbObject() == null);
		// The destroyed tab's view never received the set's name.
		assertEquals("", text(current, R.id.textName));
	}

	/**
	 * Finds an album by name in a friend's loaded list, failing the test when none matches.
	 */
	private static Album album(Friend friend, String name) {
		for (Album album : friend.albumList)
			if (name.equals(album.name))
				return album;
		throw new AssertionError("no album " + name);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Idles the main looper for 100 ms first so pending list refreshes apply, then builds one
	 * string per visible row.
	 */
	private static List<String> rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			Button remove = row.findViewById(R.id.buttonRemove);
			rows.add(text(row, R.id.textName) + "|" + text(row, R.id.textMessage) + "|" + remove.getText()
					+ (remove.isEnabled() ? "" : " (off)"));
		}
		return rows;
	}

	/**
	 * The bytes the Graph host serves at this path, to compare with a saved file.
	 */
	private static byte[] fetch(String path) throws Exception {
		try (InputStream in = new URL("https://graph.facebook.com/" + path).openStream()) {
			return in.readAllBytes();
		}
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}
}
