/*
 * Swipeable Gallery of photos in which the selected page shows a fully decoded, zoomable image and
 * other pages show cached thumbnails. setPhotoList must be called first: it builds the adapter and
 * registers this view with the shared PhotoDecodeEngine. Selecting an item starts a decode at the
 * gallery item size. When the engine reports decodingDone, the adapter is refreshed so getView
 * picks up the bitmap, which the engine holds only for the latest photo. Touches go first to the
 * current image view, and a tap or upward fling is reported to the FlippingUpListener as
 * EVENT_CLOSE.
 */
package com.taltenix.fbphoto.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.imagecache.Thumbnail;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.UtilLog;

import java.util.List;

public class SinglePhotoView extends  Gallery implements AdapterView.OnItemSelectedListener,
		PhotoDecodeEngine.PhotoDecodingListener {
	private static String TAG = "SinglePhotoView";
	protected SinglePhotoAdapter mSinglePhotoAdapter;
	protected ThumbnailManager mThumbnailManager;
	protected Photo mPhoto;
	/**
	 * Backs the adapter; getCount reads its size, so it is set before the adapter is attached.
	 */
	protected List<Photo> mPhotoList = null;
	/**
	 * Position last selected; getView makes this item's image view the current one and turns on
	 * its multi-touch.
	 */
	protected int mCurrentPosition;
	protected PhotoDecodeEngine mPhotoManager;
	// Current image view to handle multi-touch events
	protected ImageViewTouchBase mCurrentImageViewTouch;
	private FlippingUpListener mFlippingListener;
	/**
	 * Fallback item size used until the gallery is measured; getView replaces it with the measured
	 * size once that is positive.
	 */
	private int mWidth = 1280;
	private int mHeight = 800;
	
	
	public interface FlippingUpListener {
		public void onFlippingUp(int eventId, Photo photo, View view);
	}
	
	public SinglePhotoView(Context context) {
		super(context);
		setSpacing(1);
	}

	public SinglePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSpacing(1);
	}
	
	/**
	 * Zero leaves a side unchanged, so setGalleryItemSize(0, 600) keeps the width at 1280 and sets
	 * the height to 600.
	 */
	public void setGalleryItemSize(int width, int height) {
		if (width != 0) {
			mWidth = width;
		}
		if (height != 0) {
			mHeight = height;
		}
	}
	
	
	/**
	 * A null list is ignored, leaving any earlier list and adapter in place. Setting this view as
	 * the engine's listener replaces any other, such as a LargePhotoView that registered earlier.
	 */
	public void setPhotoList(List<Photo> list) {
		if (list == null) {
			return;
		}
		
		mPhotoList = list;
		mThumbnailManager = ThumbnailManager.getManager();
		mSinglePhotoAdapter = new SinglePhotoAdapter(getContext());
		mPhotoManager = PhotoDecodeEngine.getManager();
		setAdapter(mSinglePhotoAdapter);
		setOnItemSelectedListener(this);
		mPhotoManager.setPhotoDecodingListener(this);
		
		setHorizontalFadingEdgeEnabled(false);
		
	}
	
	public void refresh() {
		if (mSinglePhotoAdapter != null) {
			mSinglePhotoAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Does nothing before setPhotoList. indexOf uses equals, and a photo not in the list selects
	 * the first item. The decode starts from onItemSelected, not here.
	 */
	public void setPhoto(Photo photo) {
		if (mPhotoList != null) {
			mPhoto = photo;
			int position = mPhotoList.indexOf(photo);
			if (position < 0) {
				position = 0;
			}

			setSelection(position);
		}
	}

	// We have to use a callback listener to process the flipping up on top of the
	// gallery, because when the current image view is touched, the event will be 
	// consumed by this current image listener. 
	public void setFlippingUpListener(FlippingUpListener listener) {
		mFlippingListener = listener;
	}
	
	/**
	 * The position is stored first, so if the catch swallows an out-of-range position,
	 * mCurrentPosition is still updated while mPhoto keeps its earlier value. The size is set
	 * before the request so the decode uses the current item size.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			mCurrentPosition = position;
			UtilLog.d(TAG, "current position:" + position);
			mPhoto = mPhotoList.get(position);
			if (mPhoto != null) {
				UtilLog.d(TAG, "start to done:" + mPhoto.photoUrl_Large);
				mPhotoManager.setDecodePhotoSize(mWidth, mHeight);
				mPhotoManager.asyncDecodePhoto(mPhoto);
			}
		} catch (IndexOutOfBoundsException ex) {}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void decodingDone() {
		UtilLog.d(TAG, "decoding done---");
		// Rebinding the items lets the selected page swap its thumbnail for the decoded bitmap.
		mSinglePhotoAdapter.notifyDataSetChanged();
	}

	/**
	 * A horizontal fling must move strictly farther than this to change items, so a move of
	 * exactly 50 pixels does nothing.
	 */
	static final int SCROLL_HORIZONTAL_THESHOLD = 50; //pixel
	
	/**
	 * A finger moving right by more than the threshold counts as left here, and onFling turns it
	 * into a left key press that shows the previous item; for example, x going from 100 to 200
	 * gives delta 100.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		float delta = e2.getX() - e1.getX();
		boolean left = false;
		UtilLog.d(TAG, "isScrollingLeft, delta: " + delta);
		
		if (delta > 0) {
			if (Math.abs(delta) > SCROLL_HORIZONTAL_THESHOLD) {
				left = true;
			}
		}
		
		return left;
	}

	/**
	 * The mirror of isScrollingLeft: a finger moving left by more than the threshold, for example
	 * x going from 300 to 200, gives delta -100.
	 */
	private boolean isScrollingRight(MotionEvent e1, MotionEvent e2) {
		float delta = e2.getX() - e1.getX();
		boolean right = false;
		UtilLog.d(TAG, "isScrollingLeft, delta: " + delta);
		
		if (delta < 0) {
			if (Math.abs(delta) > SCROLL_HORIZONTAL_THESHOLD) {
				right = true;
			}
		}
		
		return right;
	}

	/**
	 * Compares fling velocities: vertical speed must be strictly greater than horizontal, and the
	 * gesture must end above where it began. With velocityX 100 and velocityY -900, a gesture that
	 * ends higher counts; equal speeds never do.
	 */
	private boolean isScrollingUp(MotionEvent e1, MotionEvent e2, float x, float y) {
    	return (Math.abs(y) <= Math.abs(x)) ? false : (e2.getY() < e1.getY());
	}

	/**
	 * Gallery's own fling is never called, so a fling moves at most one item, through a simulated
	 * D-pad key. An upward fling takes priority over horizontal movement, and a short fling
	 * returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean consumed = false;

		// Flipping up
		if (mFlippingListener != null && 
			isScrollingUp(e1, e2, velocityX, velocityY)) {
			mFlippingListener.onFlippingUp(LargePhotoView.EVENT_CLOSE, this.mPhoto , this);
			consumed = true;
		// Left or right
		} else  {
			if (isScrollingLeft(e1, e2)) {
				consumed = true;
				int keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				UtilLog.d(TAG, "navigate left========");
				onKeyDown(keyCode, null);
				
			} else if (isScrollingRight(e1, e2)) {
				consumed  = true;
				int keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				UtilLog.d(TAG, "navigate right========");
				onKeyDown(keyCode, null);			
			}
		}
			
		return consumed;
	}
	

	/**
	 * The || binds tighter than ?:, so Gallery scrolls when there is no current image view, or
	 * when that view lies within the screen and is not pinching; otherwise the gallery does not
	 * scroll.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	UtilLog.d(TAG, "OnScroll========");
		return  mCurrentImageViewTouch == null || 
			(mCurrentImageViewTouch.isWithinScreen() && !mCurrentImageViewTouch.isInPinching()) ? 
					super.onScroll(e1, e2, distanceX, distanceY) : false;
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * With a listener set, each single tap closes the view and is consumed; Gallery's own tap
	 * handling runs only when no listener is set.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean consumed = true;
		
		if (mFlippingListener != null) {
			mFlippingListener.onFlippingUp(LargePhotoView.EVENT_CLOSE, this.mPhoto , this);
		} else {
			consumed = super.onSingleTapUp(e);
		}
		
		return consumed;
	}
	
	/**
	 * The current image view gets each event first; only events it does not consume reach Gallery,
	 * whose gesture handling drives onScroll, onFling and onSingleTapUp.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	if (mCurrentImageViewTouch != null) {
    		UtilLog.d(TAG, "mCurrentImageViewTouch touch event");
    		if (mCurrentImageViewTouch.onTouchEvent(event)) {
    			UtilLog.d(TAG, "mCurrentImageViewTouch touch event---- true");
    			return true;
    		}
    	}
    	

		return super.onTouchEvent(event);
	}

	private class SinglePhotoAdapter extends BaseAdapter {
		Context mContext;
		
		SinglePhotoAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mPhotoList.size();
		}

		/**
		 * Items are looked up by position in mPhotoList, so getItem and getItemId carry no data.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertview when one is given; the item is inflated with no parent and then given
		 * Gallery.LayoutParams, so each item spans the whole gallery.
		 */
		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			if (convertview == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertview = inflater.inflate(R.layout.photoview_item, null);
			}
			ImageViewTouchBase imageview = (ImageViewTouchBase)convertview.findViewById(R.id.imageView);
			
			// Only the selected position becomes current, so after a decode notification rebinds
			// the items, mCurrentImageViewTouch still points at the selected page.
			if (position == mCurrentPosition) {
				mCurrentImageViewTouch = imageview; 
				mCurrentImageViewTouch.setMultitouchEnable(true);
			}
			
			TextView textCaption = (TextView)convertview.findViewById(R.id.textCaption);
			
			int width = SinglePhotoView.this.getWidth();
			int height = SinglePhotoView.this.getHeight();
			if (width > 0) {
				mWidth = width;
			}
			if (height > 0) {
				mHeight = height;
			}
			convertview.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
			
			Photo photo = null;
			try {
				photo = mPhotoList.get(position);
			} catch (IndexOutOfBoundsException ex) {
				// An out-of-range position returns the sized view with whatever it showed before.
				return convertview;
			}
			
			if (photo.caption != null && photo.caption.length() > 0) {
				textCaption.setVisibility(TextView.VISIBLE);
				textCaption.setText(photo.caption);
			} else {
				// INVISIBLE keeps the caption's space in the layout, so the image does not shift
				// between items with and without captions.
				textCaption.setVisibility(TextView.INVISIBLE);
				textCaption.setText("");
			}
			
			boolean shown = false;
			// Only the photo the engine last recorded can have a bitmap, so other items fall back
			// to their thumbnail or the default image.
			Bitmap bitmap = mPhotoManager.getPhotoBitmap(photo);
			
			if (bitmap != null) {
				imageview.setImageBitmap(bitmap);
				shown = true;
			}
				
			if (!shown) {
				Thumbnail thumbnail = mThumbnailManager.getThumbnail(photo);
				if (thumbnail != null) {
					Bitmap bmp = thumbnail.getThumbnailBitmap();
					if (bmp != null) {
						imageview.setImageBitmap(bmp);
					} else {
						imageview.setImageResource(R.drawable.photo_default);
					}
				} else {
					imageview.setImageResource(R.drawable.photo_default);
				}
			}
			
			return convertview;
		}

	}
	

	class ViewHolder {
		ImageView imageView;
	}
	
}
