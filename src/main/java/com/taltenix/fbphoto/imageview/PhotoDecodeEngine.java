/*
 * Decodes one large photo at a time on a background thread and keeps only the most recently
 * requested photo with its bitmap. Callers record a photo with asyncDecodePhoto. DecodingTask
 * decodes it and posts a message that the Handler turns into a decodingDone call, then loops if a
 * different photo was recorded meanwhile. Callers fetch the result with getPhotoBitmap, which
 * matches by large URL. The engine, the recorded photo and the single listener are shared by every
 * view that uses getManager, so the last view to set a listener receives all callbacks.
 */
package com.taltenix.fbphoto.imageview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.taltenix.fbphoto.activity.AppContextData;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.util.HttpUtil;
import com.taltenix.fbphoto.util.ImageUtils;
import com.taltenix.fbphoto.util.UtilLog;

import java.io.InputStream;

public class PhotoDecodeEngine {
	private static PhotoDecodeEngine singleton = null;
	private static String TAG = "PhotoDecodeEngine";
	private Thread mThread;
	private PhotoDecodingListener mPhotoDecodingListener;
	/**
	 * Default decode bounds until setDecodePhotoSize is called.
	 */
	private int mPhotoWidth = 800;
	private int mPhotoHeight = 800;
	private boolean mThreadRunning = false;
	
	public interface PhotoDecodingListener {
			public void decodingDone();
	}
	
	private PhotoDecodeEngine() {
		super();
	}

	final static private int MSG_DECODING_DONE = 1;
	final static private int MSG_DECODING_FAILED = 2;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the engine, so
	 * decodingDone runs there rather than on the decode thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_DECODING_DONE: 
				if (mPhotoDecodingListener != null) {
					mPhotoDecodingListener.decodingDone();
				}
				break;
				
			case MSG_DECODING_FAILED:
				if (mPhotoDecodingListener != null) {
					mPhotoDecodingListener.decodingDone();
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Creates the shared instance on first call; later calls return the same engine.
	 */
	public static PhotoDecodeEngine getManager() {
		if (singleton == null) {
			singleton = new PhotoDecodeEngine();
		}
		
		return singleton;
	}
	
	/**
	 * Each side is raised to at least 200, so an unmeasured view reporting 0 by 0 decodes at 200
	 * by 200.
	 */
	public void setDecodePhotoSize(int width, int height) {
		mPhotoWidth = width;
		mPhotoHeight = height;
		
		if (mPhotoWidth < 200) {
			mPhotoWidth = 200;
		}
		
		if (mPhotoHeight < 200) {
			mPhotoHeight = 200;
		}
		
	}
	
	/**
	 * Picks a source from the large URL. An http or https URL is read from the SD card copy when
	 * one exists and is otherwise streamed over HTTP. Any other value is a local path, or, for a
	 * video, a frame taken from the MediaStore by its id.
	 */
	private Bitmap decodePhoto(Photo photo) {
		Bitmap bitmap = null;
		
		if (photo == null || photo.photoUrl_Large == null) {
			return null;
		}

		mDecodePhoto.bitmap = null;
		
		if (photo.photoUrl_Large.startsWith("http://") ||
			photo.photoUrl_Large.startsWith("https://")) {
			
			if (!photo.isPhotoExistOnSDCard()) {								
				InputStream is = null;
				try {
					is = HttpUtil.getHttpUrl(photo.photoUrl_Large, "");
				} catch (HttpUtil.HttpException e) {
				}
				
				bitmap = ImageUtils.decodePhoto(is, 0, 0);
			} else {
				bitmap = ImageUtils.decodePhoto(photo.getMapPathonSdCard(), mPhotoWidth, mPhotoHeight);
			}
		} else {
			if (photo.isVideo == true) {
				bitmap = ImageUtils.getVideoMediaStroeFrame(AppContextData.getInstance().getApplicationContext().getContentResolver(), photo.mediaStoreId);
			} else {
				bitmap = ImageUtils.decodePhoto(photo.photoUrl_Large, mPhotoWidth, mPhotoHeight);
			}
		}
		
		// Kept only while this photo is still the one recorded, so a newer photo never gets it.
		synchronized (this) {
			if (mDecodePhoto.photo == photo) {
				mDecodePhoto.bitmap = bitmap;
			}
		}
		return bitmap;
	}
	
	private synchronized void setDecodingPhotoInfo(Photo photo, Bitmap bitmap) {
		mDecodePhoto.photo = photo;
		mDecodePhoto.bitmap = bitmap;
	}
	
	/**
	 * Matches by large URL rather than by reference, so an equal Photo object built elsewhere
	 * still finds the bitmap; TextUtils.equals also treats two null URLs as equal.
	 */
	private synchronized  Bitmap getDecodingPhotoInfo(Photo photo) {
		Bitmap bitmap = null;
		if(photo != null && mDecodePhoto.photo != null && 
				TextUtils.equals(photo.photoUrl_Large, mDecodePhoto.photo.photoUrl_Large)) {
			bitmap = mDecodePhoto.bitmap;
		}
		
		return bitmap;
	}
	
	public Bitmap getPhotoBitmap(Photo photo) {
		if (photo == null) {
			return null;
		}
		return getDecodingPhotoInfo(photo);
	}
	
	private class DecodingTask implements  Runnable{
		public void run() {
			UtilLog.d(TAG, "start decoding thread");
			// Decodes the photo recorded last, and again while newer requests arrive meanwhile.
			Photo photo = nextPhoto(null);
			while (photo != null) {
				UtilLog.d(TAG, "decoding photo" + photo.photoUrl_Large);
				decodePhoto(photo);
				// Sent after every decode, whether or not its bitmap was kept.
				mHandler.sendEmptyMessage(MSG_DECODING_DONE);
				photo = nextPhoto(photo);
			}	
			UtilLog.d(TAG, "thread was interrupted");
		}
	}
	
	/**
	 * Returns the photo recorded now if it is not the one just decoded; otherwise clears the
	 * running flag in the same step, so a request recorded meanwhile is never left undecoded.
	 */
	private synchronized Photo nextPhoto(Photo decoded) {
		// Example: while A is decoding, B is recorded; decodePhoto drops A's bitmap, and
		// nextPhoto(A) returns B for the next pass.
		if (mDecodePhoto.photo != null && mDecodePhoto.photo != decoded) {
			return mDecodePhoto.photo;
		}
		mThreadRunning = false;
		return null;
	}
	
	/**
	 * Records the new photo; a running decode thread takes it up once its current decode ends, so
	 * only one decode runs at a time.
	 */
	public void asyncDecodePhoto(Photo photo) {
		// Recording with a null bitmap makes getPhotoBitmap return null until this photo is
		// decoded, so callers show thumbnails meanwhile.
		setDecodingPhotoInfo(photo, null);

		// The running flag, not the Thread object, decides this. nextPhoto clears it just before
		// the thread exits, so the next request starts a new thread.
		if (mThread == null || !isThreadRunning()) {
			mThread = new Thread(new DecodingTask());
			setThreadRunningFlag(true);
			mThread.start();
		}
	}
	
	public void setPhotoDecodingListener(PhotoDecodingListener listener) {
		mPhotoDecodingListener = listener;
	}
	
	/**
	 * The single slot holding the last requested photo and, once decoded, its bitmap.
	 */
	private class DecodedPhotoInfo {
		Photo photo;
		Bitmap bitmap;
	}
	
	DecodedPhotoInfo mDecodePhoto = new DecodedPhotoInfo();
	
	private synchronized boolean isThreadRunning() {
		return mThreadRunning;
	}
	
	private synchronized void  setThreadRunningFlag(boolean flag) {
		mThreadRunning = flag;
	}
}
