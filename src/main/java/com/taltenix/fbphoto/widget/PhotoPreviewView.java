/*
 * Shows a row of up to six thumbnails for an album's first photos, plus a "more" marker when the
 * album holds more photos than fit. The item views are inflated once into the layout's
 * LinearLayout. calculatePreviewCount derives how many fit from this view's width divided by one
 * item's width, clamped to 1..6, and it is rerun on every layout. setAlbum fills the row at once
 * when the album's data is ready; otherwise it observes the album and asks DataCenter to fetch it.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.util.UtilLog;

/**
 * 
 * Row of preview thumbnails for the first photos of an album.
 * 
 */
public class PhotoPreviewView extends FrameLayout implements HttpTaskRequest.HttpRequestObserver {

	private static final String TAG = "PhotoPreviewView";
	/**
	 * mPreviewCount is clamped between these bounds, and MAX_PREVIEW_COUNT is also the number of
	 * item views built.
	 */
	private static final int MIN_PREVIEW_COUNT = 1;
	private static final int MAX_PREVIEW_COUNT = 6;

	/**
	 * Used until both widths are nonzero, which is not the case before the first layout.
	 */
	private int mPreviewCount = 5;
	private Album mAlbum;
	/**
	 * Parallel arrays: mWebImageViews[i] is the image inside mPhotoItemViews[i], for i from 0 to
	 * 5.
	 */
	private View[] mPhotoItemViews;
	private WebImageView [] mWebImageViews;

	public PhotoPreviewView(Context context) {
		super(context);
		initialize();
	}

	public PhotoPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.photo_preview, null);
		this.addView(view);
		setDefaultUI();
	}
	
	/**
	 * Hides every slot and the "more" marker, building the slots on the first call.
	 */
	public void setDefaultUI() {
		if (mPhotoItemViews == null) {
			buildPhotoItemViews();
		}
		calculatePreviewCount();
		for(int i= 0; i< mPhotoItemViews.length; i++) {
			mPhotoItemViews[i].setVisibility(View.GONE);
		}
		ImageView imageMore = (ImageView) findViewById(R.id.imageMore);
		imageMore.setVisibility(View.INVISIBLE);
	}

	public Album getAlbum() {
		return mAlbum;
	}

	public void setAlbum(Album album) {
		if (album != null) {
			// An album is taken only when none is set yet or its id differs, and the old album
			// stops being observed.
			if (mAlbum == null || (mAlbum.id != album.id)) {
				if (mAlbum != null) {
					mAlbum.removeObserver(this);
					UtilLog.d(TAG,"old album id"+ mAlbum.id);
				}
				UtilLog.d(TAG,"new album id"+ album.id);
				mAlbum = album;
				
				if (mPhotoItemViews == null) {
					buildPhotoItemViews();
				}
				// A ready album fills the slots now; otherwise the view observes it and requests
				// it over HTTP through DataCenter.
				if (mAlbum.isDataReady()) {
					UtilLog.d(TAG,"album is ready!!!!!");
					updatePhotoPreviewItem();
				}
				else {
					UtilLog.d(TAG,"album is not ready!!!!!");
					mAlbum.addObserver(this);
					DataCenter.getInstance().requestHttpTask(mAlbum);
				}
			}
		}
	}

	private void buildPhotoItemViews() {
		if (mPhotoItemViews == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutPhotoPreview);
			mPhotoItemViews = new View[MAX_PREVIEW_COUNT];
			mWebImageViews =  new WebImageView[MAX_PREVIEW_COUNT];
			for (int i = 0; i < MAX_PREVIEW_COUNT; i++) {
				mPhotoItemViews[i] = inflater.inflate(
						R.layout.photo_preview_item, null);
				mWebImageViews[i] = (WebImageView) mPhotoItemViews[i].findViewById(R.id.imagePhoto); 
				// Inserting at index i places the six slots, in order, ahead of any children the
				// layout already holds.
				layout.addView(mPhotoItemViews[i], i);
			}
		}
	}

	/**
	 * Examples: width 480 with items 90 wide gives 480/90 = 5; 800/100 = 8 is capped to 6; 60/90 =
	 * 0 is raised to 1. A zero width returns early and keeps the previous count.
	 */
	private void calculatePreviewCount() {
		int width= this.getWidth();
		if (width == 0) {
			return;
		}		
		int unitWidth = mPhotoItemViews[0].getWidth();
		if (unitWidth == 0) {
			return;
		}
		mPreviewCount = width/ unitWidth;
		if (mPreviewCount > MAX_PREVIEW_COUNT) {
			mPreviewCount = MAX_PREVIEW_COUNT;
		}
		if (mPreviewCount < MIN_PREVIEW_COUNT) {
			mPreviewCount = MIN_PREVIEW_COUNT;
		}
	}
	
	/**
	 * Requires mAlbum to be set and the slots built.
	 */
	private void updatePhotoPreviewItem() {
		calculatePreviewCount();
		ImageView imageMore = (ImageView) findViewById(R.id.imageMore);
		// For example, 5 slots and 8 photos show the "more" marker, while 5 slots and 5 photos
		// hide it.
		if (mPreviewCount < mAlbum.photoList.size()) {
			imageMore.setVisibility(View.VISIBLE);
		} else {
			imageMore.setVisibility(View.INVISIBLE);
		}
		
		UtilLog.d(TAG,"updatePhotoPreviewItem!!!!!");
		for(int i=0; i<MAX_PREVIEW_COUNT; i++) {
			// Slot i is shown only when it is within both the photo count and the preview count,
			// and hidden otherwise. A null photo leaves that slot as it was.
			if ((i < mAlbum.photoList.size()) && (i < mPreviewCount)) {
				Photo p = mAlbum.photoList.get(i);
				if (p != null) {
					UtilLog.d(TAG,"set setImageUrl!!!!!");  
					UtilLog.d(TAG, p.photoUrl_Tiny);
					// A placeholder is used when setImageUrl reports failure.
					if (!mWebImageViews[i].setImageUrl(p.photoUrl_Tiny)) {
						mWebImageViews[i].setDefaultImageResource(R.drawable.photo_default);
					}
					mPhotoItemViews[i].setVisibility(View.VISIBLE);
					
					// set photo frame
					ImageView photoFrame = (ImageView) mPhotoItemViews[i]
							.findViewById(R.id.imagePhotoFrame);

					if (p.isVideo) {
						photoFrame.setBackgroundResource(R.drawable.video_frame_1);
					} else {
						photoFrame.setBackgroundResource(R.drawable.photo_frame_1);
					}
				}
			} else {
				mPhotoItemViews[i].setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	public void onFinish() {
	}

	@Override
	public void onError() {
		
	}

	@Override
	public void onStartLoading() {
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops observing the album once the view leaves the window.
		if (mAlbum != null) {
			mAlbum.removeObserver(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Only the count is recomputed here; the slots change on the next updatePhotoPreviewItem.
		calculatePreviewCount();
		super.onLayout(changed, left, top, right, bottom);
	}

}
