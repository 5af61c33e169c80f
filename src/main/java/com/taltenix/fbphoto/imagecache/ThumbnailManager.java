/*
 * Keeps decoded photo thumbnails in a bounded in-memory map keyed by photo.photoUrl_Small and
 * fills it in two ways. On a miss, getThumbnail tries only the file cache, on the caller's thread.
 * Photos passed to addThumbnailDecodingQueue are decoded by a background thread from the network
 * or from local sources. Each decoded entry is stored in the map and handed to FileCacheManager
 * for writing, unless its flag marks it as read from the file cache or the media store. It is then
 * announced through a Handler to the registered listeners. When the map grows past its capacity,
 * the least recently used entries are dropped.
 */
package com.taltenix.fbphoto.imagecache;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taltenix.fbphoto.activity.AppContextData;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.util.HttpUtil;
import com.taltenix.fbphoto.util.ImageUtils;
import com.taltenix.fbphoto.util.UtilLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ThumbnailManager {
	private static String TAG = "ThumbnailManager";
	private static ThumbnailManager singleton;
	/**
	 * Static map shared by every instance and accessed by both the decoding thread and
	 * getThumbnail callers, so every access holds its lock.
	 */
	private static Map<String, Thumbnail> mThumbnailMap = Collections.synchronizedMap(new HashMap<String, Thumbnail>());
	private static int MSG_DECODING_DONE = 1;
	private ArrayList<ThumbnailDecodingListener> mThumbnailDecodingListener;
	/**
	 * Target size for local EXIF and full-photo decodes; network decodes pass 0 x 0 to decodePhoto
	 * instead.
	 */
	private int mThumbnailWidth = 140;
	private int mThumbnailHeight = 140;
	ContentResolver mContentResolver;
	/**
	 * The map size that triggers eviction. With 150, inserting into a map of 151 entries first
	 * removes 150 / 8 = 18 of them.
	 */
	public long mMaxCapbility = 150;

	private BlockingQueue<Photo> mPhotoThumbDecodingQeue = new LinkedBlockingQueue<Photo>();
	private Thread mThread;
	private boolean mThreadRunning = false;
	private boolean disableFileCache = false;

	public interface ThumbnailDecodingListener {
	    /**
	     * Called when decoding done.
	     */
	    public boolean decodingDone(String uSource);
	};


	private ThumbnailManager(){
		mThumbnailDecodingListener = new ArrayList<ThumbnailDecodingListener>();
		Context ctx = AppContextData.getInstance().getApplicationContext();
		mContentResolver = ctx.getContentResolver();
	}

	public static ThumbnailManager getManager() {
		if (singleton == null) {
			singleton = new ThumbnailManager();
		}
		return singleton;
	}
	
	public void setThumbnailSize(int width,
			int height) {
		mThumbnailWidth = width;
		mThumbnailHeight = height;
	}

	/**
	 * Tries sources in order and keeps the first bitmap found. With fromFileCache, it tries only
	 * the file cache. Otherwise it downloads http and https URLs; for local paths it tries the
	 * file cache, then the media store thumbnail, then, for images only, the EXIF thumbnail and
	 * finally a full decode.
	 */
	private void decodeThumbnial(Photo photo, boolean fromFileCache) {
		if (photo.photoUrl_Small == null || mThumbnailMap.containsKey(photo.photoUrl_Small))
			return;
		Bitmap bitmap = null;
		Thumbnail thumb = new Thumbnail(photo.photoUrl_Small);

		if (fromFileCache) {
			if (disableFileCache)
				return;
			bitmap = FileCacheManager.getManager().getCacheThumbnailBitmap(
					photo.photoUrl_Small);

			// A file cache miss stores nothing, so getThumbnail returns null and the photo can
			// still be queued for full decoding.
			if (bitmap == null)
				return;
			else
				thumb.setIsExifThumbnail(true);
		} else {
			if (photo.photoUrl_Small.startsWith("http://")
					|| photo.photoUrl_Small.startsWith("https://")) {
				InputStream inputStream = null;
				try {
					inputStream = HttpUtil.getHttpUrl(photo.photoUrl_Small, "");
				} catch (HttpUtil.HttpException e) {
					// No entry is stored, so a later request for this photo tries again.
					return;
				}
				// A request that gives no stream leaves inputStream null and relies on decodePhoto
				// returning null for it.
				bitmap = ImageUtils.decodePhoto(inputStream, 0, 0);
				if (bitmap != null) {
					thumb.setIsExifThumbnail(false);
				}
			}
			else {
				if (!disableFileCache) {
					bitmap = FileCacheManager.getManager()
							.getCacheThumbnailBitmap(photo.photoUrl_Small);
					if (bitmap != null) {
						thumb.setIsExifThumbnail(true);
					}
				}

				if (bitmap == null) {
					if (photo.isVideo) {
						if (photo.mediaStoreId > 0) {
							bitmap = ImageUtils
									.getVideoMediaStroeThumbnail(
											mContentResolver,
											photo.mediaStoreId);
							if (bitmap != null) {
								thumb.setIsExifThumbnail(true);
							}
						}
					} else {
						if (photo.mediaStoreId > 0) {
							bitmap = ImageUtils.getImageMediaStroeThumbnail(
									mContentResolver,
									photo.mediaStoreId);
							if (bitmap != null) {
								thumb.setIsExifThumbnail(true);
							}
						}
						if (bitmap == null) {
							bitmap = ImageUtils.decodeExifThumbnail(
									photo.photoUrl_Small, mThumbnailWidth,
									mThumbnailHeight);
							if (bitmap != null) {
								thumb.setIsExifThumbnail(false);
							} else {
								bitmap = ImageUtils.decodePhoto(
										photo.photoUrl_Small, mThumbnailWidth,
										mThumbnailHeight);
								if (bitmap != null)
									UtilLog.d(TAG, "thumbnail:"
											+ bitmap.getWidth() + "x"
											+ bitmap.getHeight());
								if (bitmap != null) {
									thumb.setIsExifThumbnail(false);
								}
							}
						}
					}
				}
			}
		}
		// Reached also when every source failed. An entry with a null bitmap is then stored, and
		// the early return above blocks further attempts for this key until it is evicted.
		thumb.setThumbnailBitmap(bitmap);
		thumb.setTagName(photo.photoUrl_Small);

		// Eviction and insertion happen under one hold of the map lock, as a single step.
		// clearUnusedThumbnail iterates keySet, which a synchronizedMap requires to be done while
		// its lock is held.
		synchronized (mThumbnailMap) {
			checkThumbnailLimit();

			mThumbnailMap.put(photo.photoUrl_Small, thumb);
		}

		// Only bitmaps decoded here from the network, from EXIF or from the full photo are written
		// to disk. Those read from the file cache or the media store are flagged and skipped.
		if (!disableFileCache && !thumb.isExifThumbnail()) {
			FileCacheManager.getManager().addThumbnailCachingQueue(thumb);
		}
	}

	/**
	 * A hit refreshes the entry's last-use time for eviction. A miss consults only the file cache,
	 * synchronously, and may return null.
	 */
	public Thumbnail getThumbnail(Photo photo) {
		Thumbnail thumb = null;
		if (photo != null && photo.photoUrl_Small != null) {
			thumb = mThumbnailMap.get(photo.photoUrl_Small);
			if (thumb != null) {
				thumb.setLastActiveTime(System.currentTimeMillis());
			} else {
				decodeThumbnial(photo, true);
				thumb = mThumbnailMap.get(photo.photoUrl_Small);
			}
		}
		return thumb;
	}

	/**
	 * Orders by ascending mLastActiveTime, so the least recently used thumbnails come first.
	 */
	private class ThumbnailCompartor implements Comparator<Thumbnail> {
		@Override
		public int compare(Thumbnail object1, Thumbnail object2) {
			return (object1.mLastActiveTime > object2.mLastActiveTime) ? 1
					: (object1.mLastActiveTime < object2.mLastActiveTime) ? -1
							: 0;
		}
	}

	private void checkThumbnailLimit() {
		if (mThumbnailMap.size() > mMaxCapbility) {
			clearUnusedThumbnail();
		}
	}

	/**
	 * Called only after the map holds more than mMaxCapbility entries, so with a non-negative
	 * capacity the sorted list has at least mMaxCapbility / 8 items to take from its head.
	 */
	private void clearUnusedThumbnail() {

		ArrayList<Thumbnail> arrayList = new ArrayList<Thumbnail>();
		for (String key : mThumbnailMap.keySet()) {
			Thumbnail thumb = mThumbnailMap.get(key);
			arrayList.add(thumb);
		}
		Collections.sort(arrayList, new ThumbnailCompartor());
		for (int i = 0; i < mMaxCapbility / 8; i++) { // remove 1/8 capability
			Thumbnail thumb = arrayList.get(0);
			if (thumb != null) {
				// source and the map key are both photo.photoUrl_Small, so removing by source
				// drops the matching entry.
				mThumbnailMap.remove(thumb.source);
				arrayList.remove(0);
			}
		}
	}

	public void clearAllThumbnailDecodingQueue() {
		mPhotoThumbDecodingQeue.clear();
	}

	/**
	 * Drops photos from the head of the queue, which holds the oldest requests, until remainNum
	 * are left. With 10 queued and remainNum 4, the first 6 are dropped.
	 */
	public void clearThumbnailDecodingQueue(int remainNum) {
		while (mPhotoThumbDecodingQeue.size() > remainNum) {
			try {
				// Does not wait, since the decoding thread may have taken the last photo.
				mPhotoThumbDecodingQeue.poll(0, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void addThumbnailDecodingQueue(Photo p) {
		// Photo.equals decides whether a photo is already waiting. A new worker is started if the
		// previous one has ended.
		if (!mPhotoThumbDecodingQeue.contains(p)) {
			mPhotoThumbDecodingQeue.add(p);
			if (mThread == null || isThreadRunning() == false) {
				mThread = new Thread(new DecodingTask());
				setThreadRunningFlag(true);
				mThread.start();
			}
		}
	}

	private class DecodingTask implements Runnable {
		@Override
		public void run() {
			UtilLog.d(TAG, "start decoding thread");
			while (true) {
				if (Thread.interrupted()) {
					break;
				}
				Photo p = null;
				try {
					p = mPhotoThumbDecodingQeue.take();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					break;
				}
				UtilLog.d(TAG, "poll a photo from queue");
				if (p != null) {
					UtilLog.d(TAG, "decoding photo" + p.photoUrl_Small);
					decodeThumbnial(p, false);
					// A message follows every decode, whether or not a bitmap was found, and
					// carries the URL under the key "url".
					Message msg = new Message();
					msg.what = MSG_DECODING_DONE;
					Bundle bundle = msg.getData();
					bundle.putString("url", p.photoUrl_Small);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(MSG_DECODING_DONE);
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Thread.yield();
			}
			setThreadRunningFlag(false);
			UtilLog.d(TAG, "thread was interrupted");
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that first
	 * created the manager. Listeners are called there, not on the decoding thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DECODING_DONE && mThumbnailDecodingListener != null) {
				String urlPhoto = msg.getData().getString("url");
				int nCount = mThumbnailDecodingListener.size();
				// Walking backwards lets a listener unregister itself inside decodingDone without
				// skipping listeners still to be called. The boolean each listener returns is
				// ignored.
				for (int i = nCount - 1; i >= 0; i--) {
					ThumbnailDecodingListener listener = mThumbnailDecodingListener
							.get(i);
					if (listener != null) {
						listener.decodingDone(urlPhoto);
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	public void registerThumbnailDecodingListener(
			ThumbnailDecodingListener listener) {
		if (listener != null) {
			if (!mThumbnailDecodingListener.contains(listener))
				mThumbnailDecodingListener.add(listener);
		}
	}

	public void unregisterThumbnailDecodingListener(
			ThumbnailDecodingListener listener) {
		if (listener != null) {
			mThumbnailDecodingListener.remove(listener);
		}
	}

	private synchronized boolean isThreadRunning() {
		return mThreadRunning;
	}

	private synchronized void setThreadRunningFlag(boolean isRunning) {
		mThreadRunning = isRunning;
	}

}
