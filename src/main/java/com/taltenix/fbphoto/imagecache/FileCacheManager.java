/*
 * Stores thumbnail bitmaps as JPEG files in a cache folder on external storage and reads them back
 * by tag name. Callers pass Thumbnails to addThumbnailCachingQueue, and a low-priority background
 * thread takes them one at a time and writes each through cacheThumbnail. getCacheThumbnailBitmap
 * decodes a file on the caller's thread. Writes and reads both turn the tag name into a path
 * through getCacheFileName, so the same tag name always reaches the same file. The folder is fixed
 * once, when the singleton is built.
 */
package com.taltenix.fbphoto.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.taltenix.fbphoto.activity.AppContextData;
import com.taltenix.fbphoto.util.UtilLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FileCacheManager {
	private final static String TAG = "FileCacheManager";

	private static FileCacheManager mSingleton;
	/**
	 * Appended to getExternalCacheDir() on API 8 and later, so thumbnails go to a hidden
	 * subfolder. Both slashes matter because file names are appended to the folder path directly.
	 */
	private final static String CACHE_FOLDER_NAME = "/.thumbnail/";
	/**
	 * Absolute folder path set once by setCacheFolder; it ends with '/' in both branches, and
	 * getCacheFileName relies on that.
	 */
	private String mCacheFolder;

	private BlockingQueue<Thumbnail> mPhotoThumbCachingQeue = new LinkedBlockingQueue<Thumbnail>();
	private Thread mThread;
	/**
	 * Read and written only through the synchronized accessors, so the adding thread and the
	 * worker see the same value.
	 */
	private boolean mThreadRunning;

	private FileCacheManager() {
		setCacheFolder();
	}

	public static FileCacheManager getManager() {
		if (mSingleton == null)
			mSingleton = new FileCacheManager();
		return mSingleton;
	}

	// create folder under "/Android/com.packetname/cache/"
	private void setCacheFolder() {
		if (Build.VERSION.SDK_INT < 8) {
			File externalFile = Environment.getExternalStorageDirectory();
			mCacheFolder = new StringBuilder(externalFile.getAbsolutePath())
					.append("/Android/")
					.append(AppContextData.getInstance()
							.getApplicationContext().getPackageName())
					.append("/cache/").toString();
		}
		// since API level 8 , it has getExternalCacheDir(); and use the folder
		else {
			mCacheFolder = AppContextData.getInstance()
					.getApplicationContext().getExternalCacheDir()
					+ CACHE_FOLDER_NAME;
		}

		File file = new File(mCacheFolder);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public void clearAllFileCache() {
		File file = new File(mCacheFolder);
		// listFiles returns null when the folder is missing or is not a directory. Only the
		// entries directly inside the folder are deleted.
		File[] filelist = file.listFiles();
		if (filelist == null)
			return;
		for (int i = 0; i < filelist.length; i++) {
			filelist[i].delete();
		}
	}

	/**
	 * 計算文字的MD5 Hash
	 * 
	 * @param str
	 *            被計算的文字
	 * @return 回傳MD5 Hash的結果
	 */
	public String hashMD5(String str) {
		String hashResult = null;
		try {
			byte[] bytesOfMessage = str.getBytes("UTF-8");
			byte[] fileHash = new byte[16];
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytesOfMessage, 0, bytesOfMessage.length);
			int digestResult = md.digest(fileHash, 0, fileHash.length);

			StringBuilder strBuff = new StringBuilder();
			for (int i = 0; i < digestResult; i++) {
				// There is no zero padding: a byte 0x0a becomes "a", so the result is 16 to 32 hex
				// characters long.
				strBuff.append(Integer.toHexString(0xFF & fileHash[i]));
			}

			hashResult = strBuff.toString();
		} catch (UnsupportedEncodingException uee) {
			UtilLog.d(TAG, "UnsupportedEncodingException caught: "
					+ uee.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			UtilLog.d(TAG, "NoSuchAlgorithmException caught: "
					+ nsae.getMessage());
		} catch (DigestException de) {
			UtilLog.d(TAG, "DigestException caught: " + de.getMessage());
		}
		return hashResult;
	}

	private String getCacheFileName(String tagName) {
		String cacheFileName = tagName.replaceAll("[.:/,%?&=]", "-");

		if (cacheFileName.length() > 180) { // hash long names to keep the
											// file name short
			cacheFileName = hashMD5(cacheFileName);
			if (cacheFileName == null)
				return null;
		}
		cacheFileName = new StringBuilder(mCacheFolder)
				.append(cacheFileName).toString();
		return cacheFileName;
	}

	private void cacheThumbnail(Thumbnail thumbnail) {
		if (thumbnail == null || thumbnail.getThumbnailBitmap() == null
				|| thumbnail.isExifThumbnail())
			return;

		Bitmap bitmap = thumbnail.getThumbnailBitmap();
		if (bitmap == null)
			return;
		String cacheFileName = getCacheFileName(thumbnail.getTagName());

		if (cacheFileName == null)
			return;

		File cacheFile = new File(cacheFileName);
		// A file over 1 KB is taken as already written. A smaller one, such as the empty file left
		// when compression failed, is deleted and written again.
		if (cacheFile.exists()) {
			if (cacheFile.length() > 1024) { // if file exist & length > 1KB;
											// skip it.
				return;
			} else
				cacheFile.delete();
		}

		try {
			cacheFile.createNewFile(); // create an empty file first
		} catch (IOException e) {
			return;
		}

		// Compressing into memory first means the file receives bytes, in one write, only after
		// compression has succeeded.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) { // set
																	// quality=90
			try {
				try (FileOutputStream fos = new FileOutputStream(cacheFileName)) {
					fos.write(out.toByteArray());
				}
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			} catch (Exception e) {

			}
		}
	}

	public Bitmap getCacheThumbnailBitmap(String tagName) {
		String cacheFileName = getCacheFileName(tagName);
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, so a cache miss
		// yields null.
		return (cacheFileName == null) ? null : BitmapFactory
				.decodeFile(cacheFileName);
	}

	public void clearAllThumbnailCachingQueue() {
		mPhotoThumbCachingQeue.clear();
	}

	public void addThumbnailCachingQueue(Thumbnail thumb) {
		// Thumbnail does not override equals, so this skips only the same object queued twice, not
		// a different object with the same tag name.
		if (!mPhotoThumbCachingQeue.contains(thumb)) {
			mPhotoThumbCachingQeue.add(thumb);
			if (mThread == null || isThreadRunning() == false) {
				mThread = new Thread(new CachingTask());
				mThread.setPriority(Thread.MIN_PRIORITY);
				// The flag is set before start, so a second add that arrives before run begins
				// does not start another worker.
				setThreadRunningFlag(true);
				mThread.start();
			}
		}
	}

	private synchronized boolean isThreadRunning() {
		return mThreadRunning;
	}

	private synchronized void setThreadRunningFlag(boolean isRunning) {
		mThreadRunning = isRunning;
	}

	private class CachingTask implements Runnable {
		@Override
		public void run() {
			setThreadRunningFlag(true);
			while (true) {
				if (Thread.interrupted()) {
					break;
				}
				Thumbnail thumb = null;
				try {
					// Blocks while the queue is empty; the loop ends only through an interrupt.
					thumb = mPhotoThumbCachingQeue.take();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					break;
				}
				UtilLog.d(TAG, "poll a thumbnail from queue");
				if (thumb != null) {
					UtilLog.d(TAG, "caching thumbnail" + thumb.getTagName());
					cacheThumbnail(thumb);
				}
				try {
					// Pauses 200 ms between files; together with minimum thread priority, this
					// keeps disk writes behind other work.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Thread.yield();
			}
			setThreadRunningFlag(false);
			UtilLog.d(TAG, "thread was interrupted");
		}
	}

}
