/*
 * ImageButton that shows a photo thumbnail. setImagePhoto uses ThumbnailManager's cached thumbnail
 * when present; otherwise it registers as a decoding listener and queues the photo. decodingDone
 * then matches the finished URL against the current photo's small URL before drawing it.
 * setImageUrl wraps a bare URL in a Photo whose three URLs are all that URL. The overridden image
 * setters drop the pending photo, while setDefaultImageResource does not, so a placeholder can
 * show during decoding. An optional WebImageReadyListener hears whether the thumbnail arrived.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.imagecache.Thumbnail;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.UtilLog;

/**
 * 
 * Image button that shows a photo thumbnail, taken from the thumbnail cache
 * or decoded in the background by the ThumbnailManager.
 * 
 */
public class WebImageButton extends ImageButton implements ThumbnailManager.ThumbnailDecodingListener {

	static final String TAG = "WebImageButton";

	Photo mPhoto;
	WebImageReadyListener mListener;

	public void setWebImageReadyListener(WebImageReadyListener listener) {
		mListener = listener;
	}

	public WebImageButton(Context context) {
		super(context);
	}

	public WebImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor sets CENTER_CROP; the single-argument one keeps the default scale
		// type.
		this.setScaleType(ImageView.ScaleType.CENTER_CROP); 
	}
	
	public boolean setImageUrl(String urlPhoto) {
		// Returns true for any non-null URL, even when the thumbnail still has to be decoded; a
		// null URL changes nothing and returns false.
		boolean result = false;
		
		if (urlPhoto != null) {
			Photo photo = new Photo("","","","");
			photo.id = "";
			photo.isVideo = false;
			photo.mediaStoreId = 0;
			photo.photoUrl_Tiny = urlPhoto;
			photo.photoUrl_Large = urlPhoto;
			photo.photoUrl_Small = urlPhoto;
			setImagePhoto(photo);
			result = true;
		}
		return result;
	}

	public boolean setImagePhoto(Photo photo) {
		boolean result = false;
		
		if (photo != null) {
			// Because setImageBitmap calls dropPhoto, mPhoto is cleared once a bitmap is shown, so
			// this same-URL shortcut applies only while a decode is pending. photoUrl_Small of the
			// incoming photo must be non-null.
			if (mPhoto != null && photo.photoUrl_Small.equals(mPhoto.photoUrl_Small)) {
				UtilLog.d(TAG, "mUrl is the same");
				result = true;
			} else {
				mPhoto = photo;
				Thumbnail bitmapThumbnail = ThumbnailManager.getManager().getThumbnail(mPhoto);
				// A cached thumbnail without a bitmap returns false and queues nothing.
				if (bitmapThumbnail != null) {
					if (bitmapThumbnail.getThumbnailBitmap() != null) {
						if (mListener != null) {
							mListener.onWebImageReady(true);
						}
						UtilLog.d(TAG, "set thumbnail bitmap");
						setImageBitmap(bitmapThumbnail.getThumbnailBitmap());
						invalidate();
						result = true;
					}
				} else {
					UtilLog.d(TAG, "start to decoding thumbnail");
					// Registration comes before queueing, so the completion callback cannot arrive
					// before this button is listening.
					ThumbnailManager.getManager().registerThumbnailDecodingListener(this);
					ThumbnailManager.getManager().addThumbnailDecodingQueue(mPhoto);
				}
			}
		}
		return result;
	}

	@Override
	public boolean decodingDone(String urlPhoto) {
		
		boolean result = true;
		UtilLog.d(TAG, "decoding done:" + urlPhoto);
		if (mPhoto != null) {
			UtilLog.d(TAG, "current url:" + mPhoto.photoUrl_Small);
		}
		if (urlPhoto != null && mPhoto != null && urlPhoto.equals(mPhoto.photoUrl_Small)) {
			UtilLog.d(TAG, "get thumbnail");	
			ThumbnailManager.getManager().unregisterThumbnailDecodingListener(this);
			Thumbnail bitmapThumbnail = ThumbnailManager.getManager().getThumbnail(mPhoto);
			if (bitmapThumbnail != null) {
				UtilLog.d(TAG, "get thumbnail OK");
				if (bitmapThumbnail.getThumbnailBitmap() != null) {
					UtilLog.d(TAG, "get thumbnail bitmap OK");
					if (mListener != null) {
						mListener.onWebImageReady(true);
					}
					setImageBitmap(bitmapThumbnail.getThumbnailBitmap());
					invalidate();
				} else {
					UtilLog.d(TAG, "error: get thumbnail bitmap");
					if (mListener != null) {
						mListener.onWebImageReady(false);	
					}
				}
			} else {
				UtilLog.d(TAG, "error: get thumbnail");
				if (mListener != null) {
					mListener.onWebImageReady(false);
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Calls the parent setter directly, bypassing the override, so the pending photo and its
	 * decode registration survive and the decoded bitmap can later replace the placeholder.
	 */
	public void setDefaultImageResource(int resId) {
		UtilLog.d(TAG, "set default Image resource!!!");
		super.setImageResource(resId);
	}
	
	@Override
	public void setImageResource(int resId) {
		dropPhoto();
		UtilLog.d(TAG, "set Image resource!!!");
		super.setImageResource(resId);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		dropPhoto();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		dropPhoto();
		super.setImageBitmap(bm);
	}
	
	/**
	 * Forgets the pending photo, so its decode cannot overwrite an image set explicitly, and gives
	 * up the wait for that decode.
	 */
	private void dropPhoto() {
		if (mPhoto != null) {
			ThumbnailManager.getManager().unregisterThumbnailDecodingListener(this);
		}
		mPhoto = null;
	}

	/**
	 * Told true when a thumbnail bitmap is drawn, and false when decoding finished for this photo
	 * but no bitmap could be obtained.
	 */
	public interface WebImageReadyListener {
		public boolean onWebImageReady(boolean isReady);
	}
}
