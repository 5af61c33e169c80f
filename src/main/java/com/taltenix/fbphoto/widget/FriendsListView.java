/*
 * Lists the friends in DataCenter's mMyInfo.friendList, one row each with a profile picture, the
 * name with an album count, and an AlbumPreviewView. A row whose friend is not ready yet shows
 * defaults, registers this view as that friend's observer and asks DataCenter to load it. When a
 * load finishes, onFinish refreshes the list unless the view is suspended. While scrolling,
 * pending requests and thumbnail decodes are cleared whenever the first visible row changes, and
 * the list is redrawn once scrolling goes idle. search jumps to the first friend whose name sorts
 * at or after the query.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.HttpTaskHandler;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;

import java.util.List;

public class FriendsListView extends ListView implements HttpTaskRequest.HttpRequestObserver  {
	private static final String TAG = "FriendsList";
	
	/**
	 * The same list object as mMyInfo.friendList, so the adapter reads that list directly.
	 */
	private List<Friend> mFriendist;
	private FriendListAdapter mAdapter;
	/**
	 * First visible position seen by the last onScroll; it is compared with the new one to detect
	 * real row changes.
	 */
	private int lastfirstVisibleItem =0;
	/**
	 * While true, onFinish skips the refresh; set through setSuspendStatus.
	 */
	private boolean mSuspend;
	
	public FriendsListView(Context context) {
		super(context);
		initialize();
	}
	
	public FriendsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize() {
		mFriendist = DataCenter.getInstance().mMyInfo.friendList;
		mAdapter = new FriendListAdapter();
		setAdapter(mAdapter);	
		
		setOnScrollListener(new OnScrollListener() {            
			public void onScrollStateChanged(AbsListView view, int scrollState) {		
				// Rebinds rows once scrolling stops, so rows whose requests were cleared during
				// the scroll are bound again.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					refresh();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {    
				Log.i(TAG, "onScroll:---" + firstVisibleItem + "--" + lastfirstVisibleItem);
				// onScroll fires repeatedly during a scroll; the queues are cleared only when the
				// top row actually changes.
				if (lastfirstVisibleItem != firstVisibleItem) { 
					Log.i(TAG, "onScroll:xxxxxxxx");
					lastfirstVisibleItem = firstVisibleItem;
					// Drop pending list-view requests once the visible rows change
					HttpTaskHandler.getInstance().clearHttpRequestQueue(2);
					ThumbnailManager.getManager().clearThumbnailDecodingQueue(2);
				} 
			}
		});
	}
	
	/**
	 * Picks the first friend whose name compares at or after searchName, ignoring case. For
	 * example, "bo" against Alice, Bob and Carl stops at Bob, index 1. A null or empty query does
	 * nothing.
	 */
	public void search(String searchName) {
		if (searchName == null || searchName.length() == 0)
			return ;
		
		int selectItem;
		for (selectItem = 0; selectItem < mFriendist.size(); selectItem++) {
			Friend friend = mFriendist.get(selectItem);
			if (searchName.compareToIgnoreCase(friend.name) <= 0) {
				break;
			}
		}
		
		// If every name sorts before the query, selectItem equals the size and the selection is
		// left unchanged.
		if (selectItem < mFriendist.size()) {
			setSelection(selectItem);
		}	
	}
	public void refresh() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	public void setSuspendStatus(boolean suspend) {
		this.mSuspend = suspend;
	}
	/**
	 * Observes mMyInfo while attached.
	 */
	protected void onAttachedToWindow() {
		DataCenter.getInstance().mMyInfo.addObserver(this);
		// Redraws on attach to pick up any changes made while the view was detached.
		mAdapter.notifyDataSetChanged();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		DataCenter.getInstance().mMyInfo.removeObserver(this);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onStartLoading() {
	}

	@Override
	public void onFinish() {
		// The list is not redrawn while suspended; a later refresh or scroll idle picks up the
		// data.
		if (!mSuspend) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onError() {

	}
	private class FriendListAdapter extends BaseAdapter {
		public FriendListAdapter() {
		}
		@Override
		public int getCount() {
			// The count is read live from the shared friend list on every call.
			return mFriendist.size();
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
			
			View listItem = convertView;
			// A recycled row is rebound in place; only a missing row is inflated.
			if (convertView == null) {
				listItem = LayoutInflater.from(getContext()).inflate(R.layout.friends_list_item, null);
			} 

			TextView nameView = (TextView) listItem.findViewById(R.id.textName);
			WebImageView imageView = (WebImageView) listItem.findViewById(R.id.imageProfile);
			
			Friend friend = mFriendist.get(position);
			AlbumPreviewView albumPreviewView = (AlbumPreviewView) listItem.findViewById(R.id.albumPreviewView);

			if (friend != null) {
				// A friend whose data is ready gets its picture URL and album previews bound;
				// otherwise the row shows defaults until onFinish triggers a rebind.
				if (friend.isDataReady()) {
					imageView.setDefaultImageResource(R.drawable.facebook_user);
					imageView.setImageUrl(friend.profilePicture);					
					albumPreviewView.setAlbumList(friend.albumList, friend);
				} else {
					imageView.setDefaultImageResource(R.drawable.facebook_user);
					albumPreviewView.setDefaultUI();
					
					friend.addObserver(FriendsListView.this);
			

					// Asks DataCenter to load this friend; the observer added above leads to
					// onFinish and a redraw.
					DataCenter.getInstance().requestHttpTask(friend);
				}
				// For example, a friend named Ann with 3 albums shows "Ann (3 albums)".
				nameView.setText(friend.name + " (" +  friend.albumList.size() +  " albums)");
			} 		
			return listItem;

		}
	}
}
