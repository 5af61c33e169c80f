/*
 * Holds one thumbnail bitmap together with its source key, the tag name that names its cache file,
 * a flag that stops FileCacheManager from writing it to disk when set, and a last-use time.
 */
package com.taltenix.fbphoto.imagecache;

import android.graphics.Bitmap;

public class Thumbnail {
	public  String source;
	private  Bitmap mThumbnailBmp;
	private  boolean mIsExifThumbnail;
	private String mTagName;
	/**
	 * Refreshed by ThumbnailManager on each map hit; eviction removes the entries with the
	 * smallest values first.
	 */
	public  long mLastActiveTime;

	public Thumbnail(String source) {
		this.source = source;
		this.mLastActiveTime = System.currentTimeMillis();
	}

	public Bitmap getThumbnailBitmap() {
		return mThumbnailBmp;
	}

	public void setThumbnailBitmap(Bitmap thumb) {
		mThumbnailBmp = thumb;
	}

	public void setIsExifThumbnail(boolean isExifThumbnail) {
		mIsExifThumbnail = isExifThumbnail;
	}

	public boolean isExifThumbnail() {
		return mIsExifThumbnail;
	}

	public void setTagName(String tagName) {
		mTagName = tagName;
	}

	public String getTagName() {
		return mTagName;
	}

	public void setLastActiveTime(long lastActiveTime) {
		this.mLastActiveTime = lastActiveTime;
	}
}
