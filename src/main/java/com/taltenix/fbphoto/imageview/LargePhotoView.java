/*
 * Shows one photo full-size with an editable caption and remove and close buttons, and reports
 * user actions through a single EventListener. setPhoto builds the layout through initialize, then
 * asks the shared PhotoDecodeEngine to decode the photo in the background. When the engine calls
 * decodingDone, setBitmap shows the decoded bitmap, else the cached thumbnail, else a default
 * image. An upward fling reports EVENT_FLIPPINGUP, and tapping a video hands it to an app that
 * views video. The listener must be set before either button is pressed, because onClose calls it
 * directly.
 */
package com.taltenix.fbphoto.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.imagecache.Thumbnail;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.UtilLog;

public class LargePhotoView extends FrameLayout implements PhotoDecodeEngine.PhotoDecodingListener,
		GestureDetector.OnGestureListener {
	private static String TAG = "LargePhotoView";
	protected Photo mPhoto = null;
	private ImageButton mImageButton;
	private EditText mEditCaption;
	protected ThumbnailManager mThumbnailManager;
	protected PhotoDecodeEngine mPhotoDecodeEngine;
	
	/**
	 * Event ids passed to EventListener.onEvent; SinglePhotoView also reuses EVENT_CLOSE for its
	 * tap and upward fling.
	 */
	public final static int EVENT_CLOSE = 1;
	public final static int EVENT_REMOVE = 2;
	public final static int EVENT_FLIPPINGUP = 3;
	public interface EventListener {
		public void onEvent(int eventId, Photo photo, View view);
	}
	
	/**
	 * The one listener for all three events, set through setFlippingUpListener.
	 */
	private EventListener mEventListener;
	
	
	public LargePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LargePhotoView(Context context) {
		super(context);
	}

	private GestureDetector mGestureDetector;
	/**
	 * Can be called repeatedly: each part is created only while its field is still null, so the
	 * layout is inflated and added once. Registering this view with the engine replaces any
	 * listener set earlier, since the engine keeps only one.
	 */
	public void initialize() {
		if (mThumbnailManager == null) {
			mThumbnailManager = ThumbnailManager.getManager();
		}
		
		if (mPhotoDecodeEngine == null) {
			mPhotoDecodeEngine = PhotoDecodeEngine.getManager();
			mPhotoDecodeEngine.setPhotoDecodingListener(this);
		}
			
		if (mImageButton == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view = inflater.inflate(R.layout.largeview_photo, null);
			
			addView(view);
			mImageButton = (ImageButton) view.findViewById(R.id.imageButton);
			mEditCaption = (EditText) view.findViewById(R.id.editTextCaption);
			Button buttonRemove = (Button) view.findViewById(R.id.buttonRemove);
			buttonRemove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remove reports EVENT_REMOVE without copying the edited caption back into the
					// photo.
					onClose(true);
				}
			});
			
			Button buttonClose = (Button) view.findViewById(R.id.buttonClose);
			buttonClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Close copies the edited caption into the photo before reporting EVENT_CLOSE.
					onClose(false);
				}
			});
		}
		
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(this.getContext(), this);		
		}
	}

	/**
	 * Called before layout, getWidth and getHeight are 0, and the engine clamps the decode size to
	 * 200 by 200. The image itself is updated later, when decodingDone runs.
	 */
	public void setPhoto(Photo photo) {
		initialize();
		mPhoto = photo;
		int width = this.getWidth();
		int height = this.getHeight();
		
		mPhotoDecodeEngine.setDecodePhotoSize(width, height);
		
		if (mPhotoDecodeEngine != null) {
			mPhotoDecodeEngine.asyncDecodePhoto(mPhoto);
		}
		
		mEditCaption.setText(photo.caption);
		
		// The click listener is reset for each photo, so a non-video photo never keeps a video
		// handler from an earlier one.
		if (mPhoto.isVideo) {
			mImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					playVideo();
				}
			});
		} else {
			mImageButton.setOnClickListener(null);
		}
		
	}	

	public void setFlippingUpListener(EventListener listener) {
		mEventListener = listener;
	}
	

	/**
	 * Prefers the full decoded bitmap, then the cached thumbnail, then the default drawable.
	 */
	private void setBitmap(boolean loadThumbnailOnly) {
		boolean shown = false;
		
		if (!loadThumbnailOnly) {
			// Matched by the photo's large URL, so a bitmap decoded for a different photo is not
			// shown.
			Bitmap bitmap = mPhotoDecodeEngine.getPhotoBitmap(mPhoto);
			if (bitmap != null) {
				mImageButton.setImageBitmap(bitmap);
				shown = true;
			}
		}
	
		if (!shown) {
			Thumbnail thumbnail = mThumbnailManager.getThumbnail(mPhoto);
			if (thumbnail != null) {
				Bitmap bmp = thumbnail.getThumbnailBitmap();
				if (bmp != null) {
					mImageButton.setImageBitmap(bmp);
				} else {
					mImageButton.setImageResource(R.drawable.photo_default);
				}
			} else {
				mImageButton.setImageResource(R.drawable.photo_default);
			}
		}
	}
	
	/**
	 * Hands the large URL to whatever app handles ACTION_VIEW for a video MIME type.
	 */
	private void playVideo() {
		if (mPhoto.isVideo) {
		    Intent lIntent = new Intent(Intent.ACTION_VIEW);
		    lIntent.setDataAndType(Uri.parse(mPhoto.photoUrl_Large), "video/*");
		    getContext().startActivity(lIntent);
		}
	}
	
	private void onClose(boolean remove) {
		if (remove) {
			mEventListener.onEvent(EVENT_REMOVE, mPhoto, mImageButton);
		} else {
			mPhoto.caption = mEditCaption.getText().toString();
			mEventListener.onEvent(EVENT_CLOSE, mPhoto, mImageButton);
		}
	}
	
	/**
	 * Called through the engine's Handler after each finished decode, including one whose photo
	 * was replaced meanwhile; setBitmap then finds no bitmap and shows the thumbnail.
	 */
	@Override
	public void decodingDone() {
		UtilLog.d(TAG, "decoding done---");
		setBitmap(false);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	
	/**
	 * Returns true for every event, so this view keeps receiving the whole gesture the detector
	 * needs to recognise a fling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	/**
	 * Screen y grows downward, so delta is positive when the gesture ends higher: from y=500 to
	 * y=300 gives 200, an upward move. Any upward distance counts, with no threshold and no
	 * horizontal check.
	 */
	private boolean isScrollingUp(MotionEvent e1, MotionEvent e2) {
    	float delta = -(e2.getY() - e1.getY());
		return delta > 0;
	}
	 
	/**
	 * Consumes every fling; only upward ones reach the listener.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		UtilLog.d(TAG, "Flipping");
		if (isScrollingUp(e1, e2)) {
			UtilLog.d(TAG, "Flipping to up");
			if (mEventListener != null) {
				mEventListener.onEvent(EVENT_FLIPPINGUP, mPhoto, mImageButton);
			}
		}
		
		return true;
	}


	
}
