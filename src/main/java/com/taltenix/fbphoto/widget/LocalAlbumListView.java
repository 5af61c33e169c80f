/*
 * Shows a LocalUser's albums as rows. Each row is filled cell by cell from
 * LocalUser.getItemByIndex: an album in the first cell gives a title row, and photos give a strip
 * of up to mColNumber thumbnails. The column count is recomputed from the view's size on every
 * layout and passed to both getRowCount and getItemByIndex. Albums not yet loaded get this view as
 * their listener, and onDataReady redraws the list. The adapter is created by the first
 * setLocalUser call, and onAttachedToWindow uses it without a null check, so setLocalUser must
 * come before the view is attached.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.LocalFileObject;
import com.taltenix.fbphoto.data.LocalUser;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.UtilLog;

public class LocalAlbumListView extends ListView implements
		LocalFileObject.LocalFileObjectListener {
	private static final String TAG = "LocalAlbumListView";
	private LocalAlbumListAdapter mAdapter;
	private final int minShelf = 5;
	/**
	 * Photos per row; 0 until the first layout, so getCount asks LocalUser for rows at 0 columns
	 * before then.
	 */
	private int mColNumber = 0;
	private LocalUser mLocalUser;
	/**
	 * True when the view is over 500 pixels in both width and height; it selects the large item
	 * layout and the wider column.
	 */
	private boolean mIsLargeUI = false;
	private boolean mSuspend;
	private int lastfirstVisibleItem = 0;

	protected OnItemClickListenerEx mOnItemClickListenerEx;

	public LocalAlbumListView(Context context) {
		super(context);
		initialize();
	}

	public LocalAlbumListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * Only the first call creates and sets the adapter; later calls just swap the user that the
	 * adapter reads.
	 */
	public void setLocalUser(LocalUser user) {
		mLocalUser = user;
		if (mAdapter == null) {
			mAdapter = new LocalAlbumListAdapter();
			setAdapter(mAdapter);
		}
	}

	private void initialize() {
		setDivider(null);
		setDividerHeight(0);
		setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					refresh();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				UtilLog.d(TAG, "onScroll:---" + firstVisibleItem + "--"
						+ lastfirstVisibleItem);
				if (lastfirstVisibleItem != firstVisibleItem) {
					UtilLog.d(TAG, "onScroll:xxxxxxxx");
					lastfirstVisibleItem = firstVisibleItem;
					// Drop pending list-view decodes once the visible rows change
					ThumbnailManager.getManager()
							.clearThumbnailDecodingQueue(2);
				}
			}
		});
	}

	public void refresh() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	public void setSuspendStatus(boolean suspend) {
		this.mSuspend = suspend;
	}

	/**
	 * For example, a 720 by 1000 pixel view at density 2.0 is large, so 720 / 240 gives 3 columns.
	 * A 480 by 400 view at density 1.5 is not large, so 480 / 90 = 5.33 is truncated to 5.
	 */
	private void calcColumnNumber(int width, int height) {
		Resources res = getContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		if (width > 500 && height > 500) {
			mIsLargeUI = true;
		} else {
			mIsLargeUI = false;
		}

		// Column width is 120dp on large layouts, 60dp otherwise
		if (mIsLargeUI) {
			mColNumber = (int) (width / (120.0F * dm.density));
		} else {
			mColNumber = (int) (width / (60.0F * dm.density));
		}

		// Clamped to at least 1, so a very narrow view still has one column instead of zero.
		if (mColNumber < 1)
			mColNumber = 1;
		// Redraws after each recomputation, which happens on every layout pass.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

	}

	protected void onAttachedToWindow() {
		mAdapter.notifyDataSetChanged();
		super.onAttachedToWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Passes the new width and height from the bounds before the list lays out its children.
		calcColumnNumber(right - left, bottom - top);
		super.onLayout(changed, left, top, right, bottom);

	}

	public void setOnItemClickListenerEx(OnItemClickListenerEx listener) {
		mOnItemClickListenerEx = listener;
	}

	public interface OnItemClickListenerEx {

		/**
		 * album is null when no album in the user's list contains the tapped photo.
		 */
		public void onItemClick(LocalAlbum album, Photo photo);
	}

	private class LocalAlbumListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public LocalAlbumListAdapter() {
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			int nCount = 0;
			if (mLocalUser != null) {
				// The user gives the row count for the current column count; there are no rows
				// while no user is set.
				nCount = mLocalUser.getRowCount(mColNumber);
			}
			return nCount;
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
			UtilLog.d(TAG, "getView:" + position);

			ViewHolder holder;

			// A recycled row built for another column count is not reused, so its slots always
			// match the bind loop.
			if (convertView == null
					|| ((ViewHolder) convertView.getTag()).subItemView.length != mColNumber) {
				convertView = mInflater.inflate(R.layout.localalbum_item, null);
				holder = new ViewHolder();
				holder.subItemView = new View[mColNumber];
				holder.layoutPhotoPreview = (LinearLayout) convertView
						.findViewById(R.id.linearLayoutPhotoPreview);
				holder.layoutAlbumTitle = (LinearLayout) convertView
						.findViewById(R.id.linearLayoutAlbumTitle);

				// Weight 1 on each slot splits the row width equally among the mColNumber slots.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);

				for (int i = 0; i < mColNumber; i++) {
					if (mIsLargeUI) {
						holder.subItemView[i] = mInflater.inflate(
								R.layout.local_photo_preview_item_large, null);
					} else {
						holder.subItemView[i] = mInflater.inflate(
								R.layout.local_photo_preview_item, null);
					}

					holder.layoutPhotoPreview.addView(holder.subItemView[i],
							params);
					WebImageButton webImageV = (WebImageButton) holder.subItemView[i]
							.findViewById(R.id.imagePhoto);
					// One listener is shared by all slots; it identifies the photo from the tag
					// set during binding.
					webImageV.setOnClickListener(mOnClickListener);
				}

				holder.textName = (TextView) convertView
						.findViewById(R.id.textName);

				convertView.setTag(holder);
				UtilLog.d(TAG, "create new convert View" + convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
				UtilLog.d(TAG, "old convert View" + convertView);
			}

			// A row is either an album title or a strip of photos
			for (int i = 0; i < mColNumber; i++) {
				Object object = mLocalUser.getItemByIndex(position, i,
						mColNumber);
				// Only the first cell decides whether the row is a title row or a photo row.
				if (i == 0 && object != null) {
					if (object instanceof LocalAlbum) {
						holder.layoutAlbumTitle.setVisibility(View.VISIBLE);
						holder.layoutPhotoPreview.setVisibility(View.GONE);
						LocalAlbum album = (LocalAlbum) object;
						holder.textName.setText(album.name);
						// An album not fully loaded is asked for its data with this view as
						// listener; onDataReady then redraws the list.
						if (!album.isAllDataReady()) {
							album.setListener(LocalAlbumListView.this);
							album.requestData();
						}
						// Returns early, since the photo strip is GONE on a title row and its
						// slots need no binding.
						return convertView;
					} else {
						holder.layoutAlbumTitle.setVisibility(View.GONE);
						holder.layoutPhotoPreview.setVisibility(View.VISIBLE);
					}
				}

				if (object != null && object instanceof Photo) {
					holder.subItemView[i].setVisibility(View.VISIBLE);
					Photo photo = (Photo) object;
					WebImageButton webImageV = (WebImageButton) holder.subItemView[i]
							.findViewById(R.id.imagePhoto);
					webImageV.setImageResource(R.drawable.photo_default);
					webImageV.setImagePhoto(photo);
					// Stores the photo as the button's tag, where the click listener reads it
					// back.
					webImageV.setTag(photo);
				} else {
					// INVISIBLE keeps the empty slot's space, so the thumbnails of a short last
					// row stay aligned with full rows.
					holder.subItemView[i].setVisibility(View.INVISIBLE);
				}
			}
			return convertView;

		}
	}

	@Override
	public boolean onDataReady(int updateEvent, String objectId) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		return false;
	}

	/**
	 * Stored as the row's tag so that a recycled row can be rebound without looking up its views
	 * again.
	 */
	static class ViewHolder {
		View subItemView[];
		LinearLayout layoutPhotoPreview;
		LinearLayout layoutAlbumTitle;
		WebImageButton webImageV;
		TextView textName;
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Scans all albums, and the last album whose photo list contains the photo wins. If
			// none contains it, the listener gets a null album.
			Photo photo = (Photo) v.getTag();
			LocalAlbum album = null;
			for (LocalAlbum tmpAlbum : mLocalUser.albumList) {
				if (tmpAlbum.photoList.contains(photo)) {
					album = tmpAlbum;
				}
			}
			if (mOnItemClickListenerEx != null) {
				mOnItemClickListenerEx.onItemClick(album, photo);
			}
		}
	};

}
