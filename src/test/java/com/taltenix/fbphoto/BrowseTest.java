/*
 * Robolectric tests of the browsing screens: my albums, friends, a user's albums and the
 * single-photo viewer, plus the album list widget, listener release and the photo decode engine.
 * Each test starts and resets GraphServer, installs a newly issued token and clears the shared
 * MyInfo, so data from an earlier test is fetched again. Data arrives on background threads, so
 * tests poll with TestUtil.waitFor instead of asserting at once. Some tests hand the gate latch to
 * HttpQueueTest.Task.occupyPool to check a screen while its data is still held back, then count
 * the latch down to let the data through.
 */
package com.taltenix.fbphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltenix.fbphoto.activity.MyAlbumActivity;
import com.taltenix.fbphoto.activity.MyFriendsActivity;
import com.taltenix.fbphoto.activity.SinglePhotoActivity;
import com.taltenix.fbphoto.activity.UserAlbumListActivity;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.data.MyInfo;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.imageview.PhotoDecodeEngine;
import com.taltenix.fbphoto.imageview.SinglePhotoView;
import com.taltenix.fbphoto.widget.AlbumListViewEx;
import com.taltenix.fbphoto.widget.WebImageButton;
import com.taltenix.fbphoto.widget.WebImageView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import graph.GraphServer;

@RunWith(AppTestRunner.class)
public class BrowseTest {
	/**
	 * Single-use latch that stays open once counted down, so the extra countDown in release does
	 * nothing further.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private MyInfo me;

	@Before
	public void setUp() {
		// Makes undecodable image data decode to null, as on a device, instead of to a placeholder
		// bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		GraphServer.start();
		// Reset after start so every test sees the same served data.
		GraphServer.reset();
		FacebookSettings.getInstance().setAuthToken(GraphServer.issueToken());
		// mMyInfo belongs to the shared DataCenter singleton; clearing it drops what earlier tests
		// loaded, so loadMe fetches again.
		me = DataCenter.getInstance().mMyInfo;
		me.clearAllData();
	}

	@After
	public void release() {
		// Opens the latch even when a test failed before its own countDown, so a held pool never
		// carries into the next test.
		gate.countDown();
	}

	/**
	 * Requests my data through DataCenter and blocks until it is ready; later steps read
	 * friendList from this load.
	 */
	private void loadMe() {
		DataCenter.getInstance().requestHttpTask(me);
		TestUtil.waitFor("my data", me::isDataReady);
	}

	/**
	 * setup() drives the activity through create, start and resume, so its views exist when the
	 * test looks them up.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * getChildAt takes an index among visible children, so the adapter position is shifted by the
	 * first visible one; e.g. position 3 with first visible 0 is child 3.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.textName)).getText().toString();
	}

	/**
	 * Counts the strip's VISIBLE children, which is how a row shows how many previews it has
	 * filled.
	 */
	private static int visibleChildren(View row, int id) {
		ViewGroup strip = row.findViewById(id);
		int n = 0;
		for (int i = 0; i < strip.getChildCount(); i++)
			n += strip.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		return n;
	}

	/**
	 * getNextStartedActivity consumes the intent, so each started screen can be checked only once.
	 */
	private static Intent next(Activity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Row 3 opens the store search even while the pool is held. Row 1 only shows a loading dialog
	 * until my data arrives. After countDown the row shows the name with three album previews, and
	 * a second tap opens the albums of "me".
	 */
	@Test
	public void myAlbumsProRowOpensStoreAndProfileRowOpensMyAlbumsOnceLoaded() {
		HttpQueueTest.Task.occupyPool(gate);
		MyAlbumActivity activity = start(MyAlbumActivity.class, null);
		ListView list = activity.findViewById(R.id.listMyInfo);
		tap(list, 3);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://market.android.com/search?q=pname:com.taltenix.fbphotopro", store.getDataString());

		tap(list, 1);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Nothing may start while my data is still loading.
		assertNull(shadowOf(activity).getNextStartedActivity());

		gate.countDown();
		// The row is captured once, and waitFor polls its text and strip until the adapter
		// refreshes them.
		View profile = list.getChildAt(1);
		TestUtil.waitFor("profile and album strip", () -> text(profile).equals("Alex Doe (3 albums)")
				&& visibleChildren(profile, R.id.linearLayoutAlbumPreview) == 3);
		tap(list, 1);
		assertEquals("me", next(activity, UserAlbumListActivity.class).getStringExtra("userId"));
	}

	/**
	 * Rows sort without regard to case, so lowercase "adam" comes before "Carl". Typing "BZ" in
	 * the search box must select position 2, whose tap opens the albums of user 202.
	 */
	@Test
	public void friendsAreSortedSearchJumpsAndTapOpensFriendAlbums() {
		loadMe();
		MyFriendsActivity activity = start(MyFriendsActivity.class, null);
		ListView list = activity.findViewById(R.id.listFriends);
		String[] sorted = {"adam Zed", "bella Stone", "Carl Ode", "Dana Fry"};
		assertEquals(4, list.getCount());
		for (int i = 0; i < 4; i++)
			assertTrue(text(list.getChildAt(i)).startsWith(sorted[i] + " ("));

		((EditText) activity.findViewById(R.id.editTextSearch)).setText("BZ");
		assertEquals(2, list.getSelectedItemPosition());
		tap(list, 2);
		assertEquals("202", next(activity, UserAlbumListActivity.class).getStringExtra("userId"));
	}

	/**
	 * With the friend's album list already loaded, the header and rows show while the pool is
	 * held. Tapping an album whose photos are not loaded only shows a toast. After countDown the
	 * header picture replaces the default and the row fills three previews. The tap then opens the
	 * viewer at index 0 with that album as DataCenter's current album.
	 */
	@Test
	public void userAlbumsShowHeaderAndRowsAndOpenViewerOnceAlbumLoaded() {
		loadMe();
		Friend friend = me.friendList.get(0);
		DataCenter.getInstance().requestHttpTask(friend);
		TestUtil.waitFor("friend albums", friend::isDataReady);
		// Occupied only after the album list loaded, so just the later photo and picture fetches
		// are held.
		HttpQueueTest.Task.occupyPool(gate);

		UserAlbumListActivity activity = start(UserAlbumListActivity.class,
				new Intent().putExtra("userId", "203"));
		View header = activity.findViewById(R.id.linearLayoutUserProfile);
		assertEquals("adam Zed", text(header));
		ListView list = activity.findViewById(R.id.listAlbums);
		// One row per album: adam has four, and Cars is the second.
		assertEquals(4, list.getChildCount());
		assertEquals("Cars (3)", text(list.getChildAt(1)));
		tap(list, 1);
		assertEquals(activity.getString(R.string.album_data_is_not_ready), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		gate.countDown();
		ImageView picture = header.findViewById(R.id.imageProfile);
		// Waits until the header bitmap's shadow description no longer names the default user
		// drawable, which shows the real picture was decoded.
		TestUtil.waitFor("picture and previews", () -> visibleChildren(list.getChildAt(1), R.id.linearLayoutPhotoPreview) == 3
				&& !shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getDescription().contains("facebook_user"));
		tap(list, 1);
		assertEquals(0, next(activity, SinglePhotoActivity.class).getIntExtra("photoIndex", -1));
		// The viewer reads its photos from the current album, so the tap must set it before
		// starting.
		assertSame(friend.albumList.get(1), DataCenter.getInstance().getCurrentAlbum());
	}

	/**
	 * Sends one gesture at x=100, with DOWN at the first y, MOVE at each middle y and UP at the
	 * last, 10 ms apart; e.g. (200, 200) is a tap in place.
	 */
	private static void touch(View view, float... ys) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 100, ys[i], 0));
		}
	}

	/**
	 * The viewer shows all three photos, selects the index from the intent and decodes only that
	 * photo. A tap in place closes it. A second viewer closes on an upward drag from y 400 to y
	 * 100 over 30 ms.
	 */
	@Test
	public void viewerDecodesSelectedPhotoAndClosesOnTapOrFlingUp() {
		Album holiday = new Album("100", "Alex Doe");
		holiday.id = "1001";
		DataCenter.getInstance().requestHttpTask(holiday);
		TestUtil.waitFor("album photos", holiday::isDataReady);
		DataCenter.getInstance().setCurrentAlbum(holiday);

		Intent intent = new Intent().putExtra("photoIndex", 1);
		SinglePhotoActivity viewer = start(SinglePhotoActivity.class, intent);
		SinglePhotoView view = (SinglePhotoView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, view.getCount());
		assertEquals(1, view.getSelectedItemPosition());
		TestUtil.waitFor("decoded photo", () -> PhotoDecodeEngine.getManager().getPhotoBitmap(holiday.photoList.get(1)) != null);
		// The neighbouring photo has no bitmap, so only the shown one was decoded.
		assertNull(PhotoDecodeEngine.getManager().getPhotoBitmap(holiday.photoList.get(0)));
		touch(view, 200, 200);
		assertTrue(viewer.isFinishing());

		SinglePhotoActivity flung = start(SinglePhotoActivity.class, intent);
		View flungView = ((ViewGroup) flung.findViewById(android.R.id.content)).getChildAt(0);
		touch(flungView, 400, 300, 200, 100);
		assertTrue(flung.isFinishing());
	}

	/**
	 * Finds a loaded friend by id, failing the test when none matches.
	 */
	private static Friend friend(MyInfo me, String id) {
		for (Friend friend : me.friendList)
			if (friend.id.equals(id))
				return friend;
		throw new AssertionError("no friend " + id);
	}

	/**
	 * One AlbumListViewEx is given two lists in turn, and its rows must follow the latest one: 4
	 * rows for adam, then 3 for bella, with bella's Garden second.
	 */
	@Test
	public void albumListAttachedBeforeItsListShowsEachListItIsGiven() {
		loadMe();
		Friend adam = friend(me, "203"), bella = friend(me, "201");
		DataCenter.getInstance().requestHttpTask(adam);
		DataCenter.getInstance().requestHttpTask(bella);
		TestUtil.waitFor("both album lists", () -> adam.isDataReady() && bella.isDataReady());
		// A bare activity hosts the view, so it is attached before any list is set.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AlbumListViewEx list = new AlbumListViewEx(host, null);
		host.setContentView(list);

		list.setAlbumList(adam.albumList, adam);
		TestUtil.waitFor("adam's rows", () -> list.getChildCount() == 4);
		list.setAlbumList(bella.albumList, bella);
		TestUtil.waitFor("bella's rows", () -> list.getChildCount() == 3);
		assertEquals("Garden (4)", text(list.getChildAt(1)));
	}

	/**
	 * Reads a private List field by reflection and returns the list object itself, so later
	 * changes to it show through.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (List<T>) field.get(owner);
	}

	/**
	 * True if any weak observer of me still refers to this view; a cleared reference counts as not
	 * observing.
	 */
	private boolean observesMe(Object view) throws Exception {
		for (WeakReference<Object> observer : BrowseTest.<WeakReference<Object>>field(HttpTaskRequest.class, me, "mObservers"))
			if (observer.get() == view)
				return true;
		return false;
	}

	/**
	 * The friends list observes me while its screen is open and stops when the screen is
	 * destroyed. A web image view joins ThumbnailManager's waiting list when given a URL and
	 * leaves it when given a bitmap or resource directly.
	 */
	@Test
	public void friendsListAndWebImagesLetGoOfTheirListenersWhenClosedOrGivenAnImage() throws Exception {
		loadMe();
		ActivityController<MyFriendsActivity> friends = Robolectric.buildActivity(MyFriendsActivity.class).setup();
		ListView list = friends.get().findViewById(R.id.listFriends);
		assertTrue(observesMe(list));
		friends.pause().stop().destroy();
		assertFalse(observesMe(list));

		// This is the manager's own list, so the checks below see removals as they happen.
		List<Object> waiting = field(ThumbnailManager.class, ThumbnailManager.getManager(), "mThumbnailDecodingListener");
		WebImageView image = new WebImageView(RuntimeEnvironment.getApplication());
		WebImageButton button = new WebImageButton(RuntimeEnvironment.getApplication());
		image.setImageUrl("https://graph.facebook.com/img/pending_1.jpg");
		button.setImageUrl("https://graph.facebook.com/img/pending_2.jpg");
		assertTrue(waiting.containsAll(Arrays.asList(image, button)));
		image.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		button.setImageResource(R.drawable.photo_default);
		assertFalse(waiting.contains(image));
		assertFalse(waiting.contains(button));
	}

	/**
	 * Counts threads with a frame in a nested class of PhotoDecodeEngine; break counts each thread
	 * at most once.
	 */
	private static int decodeThreads() {
		int n = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().startsWith(PhotoDecodeEngine.class.getName() + "$")) {
					n++;
					break;
				}
		return n;
	}

	/**
	 * A local socket accepts the first decode's request and holds back the reply while a second
	 * decode is queued, and meanwhile at most one decode thread may run. After the reply both
	 * decodes run to the end. Neither the missing file nor a photo never requested ends up with a
	 * bitmap.
	 */
	@Test
	public void viewerEngineDecodesOneAtATimeAndGivesAnOvertakenPhotosBitmapToNoOther() throws Exception {
		byte[] jpeg;
		// The JPEG bytes that the slow server later sends back.
		try (InputStream in = new URL("https://graph.facebook.com/img/2001_n.jpg").openStream()) {
			jpeg = in.readAllBytes();
		}
		Photo remote = new Photo("", "", "", ""), missing = new Photo("", "", "", ""), unknown = new Photo("", "", "", "");
		missing.photoUrl_Large = "/no/such/photo.jpg";
		PhotoDecodeEngine engine = PhotoDecodeEngine.getManager();
		// Port 0 picks a free port, and the 20 s accept timeout makes accept throw instead of
		// hanging the run.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			slow.setSoTimeout(20000);
			remote.photoUrl_Large = "http://localhost:" + slow.getLocalPort() + "/2001_n.jpg";
			engine.asyncDecodePhoto(remote);
			try (Socket request = slow.accept()) {
				engine.asyncDecodePhoto(missing);
				// Checked while the first request is still unanswered, so the second decode must
				// be waiting rather than running beside it.
				assertTrue(decodeThreads() <= 1);
				OutputStream out = request.getOutputStream();
				// HTTP/1.0 with Content-Length, so closing the socket ends the body.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
				out.write(jpeg);
			}
			TestUtil.waitFor("decodes to end", () -> decodeThreads() == 0);
		}
		assertNull(engine.getPhotoBitmap(missing));
		assertNull(engine.getPhotoBitmap(unknown));
	}

	/**
	 * The friend's id is a URL ending in port 1, and the album request must fail: onError fires
	 * and isDataError turns true. The observer is removed at the end so the friend does not keep
	 * it.
	 */
	@Test
	public void friendWhoseAlbumsCannotBeReachedTellsItsObserversOfTheError() {
		Friend lost = new Friend("https://graph.facebook.com:1");
		// A one-element array lets the anonymous observer set a flag that the lambda then polls.
		boolean[] failed = {false};
		HttpTaskRequest.HttpRequestObserver observer = new HttpTaskRequest.HttpRequestObserver() {
			public void onStartLoading() {
			}

			public void onFinish() {
			}

			public void onError() {
				failed[0] = true;
			}
		};
		lost.addObserver(observer);
		DataCenter.getInstance().requestHttpTask(lost);
		TestUtil.waitFor("the error", () -> failed[0]);
		assertTrue(lost.isDataError());
		lost.removeObserver(observer);
	}
}
