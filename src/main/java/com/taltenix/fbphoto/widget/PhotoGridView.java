/*
 * Grid of photo cells, fed either by an Album through setAlbum, which also observes the album
 * until it finishes loading, or by a plain list through setPhotoList. Each cell uses the big or
 * small layout chosen by mItemSize and shows a thumbnail through WebImageView, a check mark for
 * selected photos and a video or photo frame. When the first visible position changes during
 * scrolling, the thumbnail decoding queue is cleared, and the grid redraws once scrolling goes
 * idle. mSuspend blocks refresh but not onFinish.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.UtilLog;

import java.util.List;

/**
 * 
 * Grid of photo thumbnails.
 * 
 */
public class PhotoGridView extends GridView implements HttpTaskRequest.HttpRequestObserver {

	protected static final String TAG = "PhotoGridView";

	/**
	 * getView treats any size value at or above ITEM_SIZE_BIG as big and anything below as small.
	 */
	public static final int ITEM_SIZE_SMALL = 0;
	public static final int ITEM_SIZE_BIG = 1;

	private PhotoAdapter mAdapter;
	private List<Photo> mPhotoList; // photo list will display
	/**
	 * First visible position seen by the last onScroll; onScroll fires even without movement, so
	 * this detects a real change.
	 */
	private int lastfirstVisibleItem = 0;
	private ThumbnailManager mThumbnailManager;
	private boolean mSuspend;
	private Album mAlbum;
	/**
	 * Read only when a cell is inflated, so it has to be set before setAlbum or setPhotoList;
	 * recycled cells keep their layout.
	 */
	private int mItemSize = ITEM_SIZE_BIG;

	public PhotoGridView(Context context) {
		super(context);
		initialize();
	}

	public PhotoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public void setItemSize(int size) {
		mItemSize = size;
	}

	public void refresh() {
		if (mAdapter != null && !mSuspend) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setSuspendStatus(boolean isSuspend) {
		mSuspend = isSuspend;
	}
	
	public boolean getSuspendStatus() {
		return mSuspend;
	}

	public void setAlbum(Album album) {
		// A null album is ignored, and passing the same album object again does nothing. A new
		// album moves the observer registration, clears queued decodes, installs a fresh adapter
		// and resets scroll tracking.
		if (album != null) {
			if (mAlbum != album) {
				if (mAlbum != null) {
					mAlbum.removeObserver(this);
				}
				mAlbum = album;
				mPhotoList = mAlbum.photoList;
				mAlbum.addObserver(this);
				
				// delete all old thumbnail tasks
				mThumbnailManager = ThumbnailManager.getManager();
				mThumbnailManager.clearThumbnailDecodingQueue(1);

				mAdapter = new PhotoAdapter();
				this.setAdapter(mAdapter);
				lastfirstVisibleItem = 0;
			}
		}
	}

	private void initialize() {

			this.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					UtilLog.d(TAG, "onScroll:---" + firstVisibleItem + "--"
							+ lastfirstVisibleItem);
					// Only a change of the first visible item clears the decoding queue; repeated
					// onScroll calls at the same position do nothing.
					if (lastfirstVisibleItem != firstVisibleItem) {
						UtilLog.d(TAG, "onScroll:xxxxxxxx");
						lastfirstVisibleItem = firstVisibleItem;
						ThumbnailManager.getManager().clearThumbnailDecodingQueue(2);
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Redraws the visible cells when scrolling stops; refresh still honours
					// mSuspend.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						refresh();
					}
				}
			});

	}

	public void setPhotoList(List<Photo> list) {
		// Unlike setAlbum, no album is observed and the decoding queue is not cleared; a new
		// adapter is installed on every call.
		mPhotoList = list;
		mThumbnailManager = ThumbnailManager.getManager();
		mAdapter = new PhotoAdapter();
		this.setAdapter(mAdapter);
	}

	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		return;
	}

	public class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPhotoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				if (mItemSize >= ITEM_SIZE_BIG) {
					convertView = inflater.inflate(R.layout.gallery_item, null);
				} else {
					convertView = inflater.inflate(R.layout.gallery_item_small, null);
				}
			}

			Photo photo = mPhotoList.get(position);
			
			WebImageView webImageV = (WebImageView) convertView
					.findViewById(R.id.imageThumb);
			
			webImageV.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			// When the photo cannot be shown through setImagePhoto, the placeholder is shown
			// instead.
			if (!webImageV.setImagePhoto(photo)) {
				webImageV.setDefaultImageResource(R.drawable.photo_default);
			}
			
			// show as check mark if photo is selected
			ImageView imageCheck = (ImageView) convertView
					.findViewById(R.id.imageCheckBox);

			if (photo.isSelected) {
				imageCheck.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the check mark's space, so cells do not shift
				// when the selection changes.
				imageCheck.setVisibility(View.INVISIBLE);
			}
			
			ImageView photoFrame = (ImageView) convertView
				.findViewById(R.id.imagePhotoFrame);
			
			if (photo.isVideo) {
				photoFrame.setBackgroundResource(R.drawable.video_frame_1);
			} else {
				photoFrame.setBackgroundResource(R.drawable.photo_frame_1);
			}


			return convertView;
		}
	}

	@Override
	public void onFinish() {
		// photo list is ready!!
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onError() {

	}

	@Override
	public void onStartLoading() {

	}
}
