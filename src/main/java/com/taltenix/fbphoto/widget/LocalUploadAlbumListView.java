/*
 * Shows a list of local albums, one row per album with its cover image, name and photo count.
 * setAlbumList supplies the list and creates the adapter on the first call only; the adapter reads
 * the mLocalAlbumList field directly, so a new list shows after refresh or a data-ready callback.
 * While attached, the view listens to DataCenter's local info and asks it for data when not all of
 * it is ready. Each row whose album is still incomplete registers this view as that album's
 * listener and requests its data, and onDataReady then redraws unless suspended.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.LocalFileObject;
import com.taltenix.fbphoto.dataagent.DataCenter;

import java.util.List;

public class LocalUploadAlbumListView extends ListView implements LocalFileObject.LocalFileObjectListener{
	
	private static final String TAG="LocalUploadAlbumListView";
	
	/**
	 * When true, onDataReady skips redrawing; refresh ignores this flag and always redraws once an
	 * adapter exists.
	 */
	private boolean mSuspend;
	private LocalUploadAlbumListAdapter mAdapter;
	private List<LocalAlbum> mLocalAlbumList;
	

	public LocalUploadAlbumListView(Context context) {
		super(context);
		initialize();
	}

	public LocalUploadAlbumListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
	}

	/**
	 * Keeps the given list reference as is. Later calls only swap the list and need refresh, or a
	 * data-ready callback, to redraw.
	 */
	public void setAlbumList(List<LocalAlbum> localAlbumList) {
		mLocalAlbumList = localAlbumList;
		if (mAdapter == null) {
			mAdapter = new LocalUploadAlbumListAdapter();
			this.setAdapter(mAdapter);
		}
	}
	
	public void refresh() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setSuspendStatus(boolean isSuspend) {
		mSuspend = isSuspend;
	}
	
	@Override
	public boolean onDataReady(int updateEvent, String objectId) {
		if(!mSuspend) {
			mAdapter.notifyDataSetChanged();
		}
		return false;
	}
	
	@Override
	protected void  onAttachedToWindow() {
		// The listener is set before requestData so that the ready notification for this request
		// can reach onDataReady.
		DataCenter.getInstance().mLocalInfo.setListener(this);
		if (! DataCenter.getInstance().mLocalInfo.isAllDataReady()) {
			DataCenter.getInstance().mLocalInfo.requestData();
		}
		// mAdapter is created only in setAlbumList, so that call has to come before the view is
		// attached.
		mAdapter.notifyDataSetChanged();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		DataCenter.getInstance().mLocalInfo.unregisterListener(this);
		super.onDetachedFromWindow();
	}

	private class LocalUploadAlbumListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLocalAlbumList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are reached only through getView; getItem and getItemId give no per-row data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.localuser_list_item, null);
			}

			TextView textName = (TextView) convertView.findViewById(R.id.textName);
			WebImageView webImageV = (WebImageView) convertView.findViewById(R.id.imageProfile);

			LocalAlbum localAlbum = mLocalAlbumList.get(position);

			if (localAlbum != null) {
				webImageV.setDefaultImageResource(R.drawable.album_cover_default);
				webImageV.setImageUrl(localAlbum.coverPhotoUrl);
				
				// Album details load lazily: a row drawn before its album is complete starts the
				// request, and the later onDataReady redraws the row with full data.
				if (!localAlbum.isAllDataReady()) {
					localAlbum.setListener(LocalUploadAlbumListView.this);
					localAlbum.requestData();
				}
				
				textName.setText(localAlbum.name);
				
				TextView textAlbumNum = (TextView) convertView.findViewById(R.id.textAlbumNum);
				// For example, an album whose photoList holds 12 entries shows "(12 photos)".
				textAlbumNum.setText("("+ localAlbum.photoList.size()+ " photos)");
			}

			return convertView;
		}
	}

}
