/*
 * Shows the local users from DataCenter's shared local info, one row per user with picture, name
 * and album count. The list and adapter are bound once at construction, so changes to the shared
 * userList appear on the next redraw without any setter. While attached, the view listens to local
 * info and requests its data if incomplete. Each row whose user is not fully loaded registers this
 * view on that user and requests its data, and onDataReady redraws unless suspended.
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
import com.taltenix.fbphoto.data.LocalFileObject;
import com.taltenix.fbphoto.data.LocalUser;
import com.taltenix.fbphoto.dataagent.DataCenter;

import java.util.List;

public class LocalUsersListView extends ListView implements LocalFileObject.LocalFileObjectListener{
	
	private static final String TAG="LocalFriendsListView";
	
	private boolean mSuspend;
	private LocalUserListAdapter mAdapter;
	private List<LocalUser> mLocalUserList;

	public LocalUsersListView(Context context) {
		super(context);
		initialize();
	}

	public LocalUsersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		// The live userList reference is kept, not a copy, so the adapter always counts and reads
		// the current shared list.
		mLocalUserList = DataCenter.getInstance().mLocalInfo.userList;
		mAdapter = new LocalUserListAdapter();
		this.setAdapter(mAdapter);
	}

	public void refresh() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setSuspendStatus(boolean isSuspend) {
		// Suspension only affects onDataReady; refresh still redraws.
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
		// Registering before requestData lets the notification for this request reach onDataReady.
		DataCenter.getInstance().mLocalInfo.setListener(this);
		if (! DataCenter.getInstance().mLocalInfo.isAllDataReady()) {
			DataCenter.getInstance().mLocalInfo.requestData();
		}
		mAdapter.notifyDataSetChanged();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops callbacks from local info once the view is off screen.
		DataCenter.getInstance().mLocalInfo.unregisterListener(this);
		super.onDetachedFromWindow();
	}
	

	private class LocalUserListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLocalUserList.size();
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
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.localuser_list_item, null);
			}

			TextView textName = (TextView) convertView.findViewById(R.id.textName);
			WebImageView webImageV = (WebImageView) convertView.findViewById(R.id.imageProfile);

			LocalUser localUser = mLocalUserList.get(position);

			if (localUser != null) {
				webImageV.setDefaultImageResource(R.drawable.facebook_user);
				webImageV.setImageUrl(localUser.profilePicture);
				
				// A user row drawn before its data is complete triggers the load, and the
				// resulting onDataReady redraws it with the full album list.
				if (!localUser.isAllDataReady()) {
					localUser.setListener(LocalUsersListView.this);
					localUser.requestData();
				}
				
				textName.setText(localUser.name);
				
				TextView textAlbumNum = (TextView) convertView.findViewById(R.id.textAlbumNum);
				// For example, a user with 3 entries in albumList shows "(3 albums)".
				textAlbumNum.setText("("+ localUser.albumList.size()+ " albums)");
			}

			return convertView;
		}
		
	}

	

}
