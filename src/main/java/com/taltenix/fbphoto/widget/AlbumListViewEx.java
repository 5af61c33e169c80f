/*
 * Shows a friend's albums as a scrolling list whose rows come from a private cache keyed by album
 * id instead of the ListView's convertView. setAlbumList stores the list and the friend, requests
 * the friend's data if it is not ready, and binds the adapter. getView then finds the album's row
 * in the cache, takes over the least recently used row once the cache is big enough, or inflates a
 * new one. The list observes the friend and every album still loading, and each finish or error
 * redraws it unless suspended.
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
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.HttpTaskHandler;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.UtilLog;

import java.util.ArrayList;
import java.util.List;

public class AlbumListViewEx extends ListView implements HttpTaskRequest.HttpRequestObserver{
	
	private static final String TAG="AlbumListViewEx";
	private List<Album> mAlbumList;
	private AlbumListAdapter	mAdapter;
	private Friend mFriend;
	private boolean mSuspend;
	
	
	/**
	 * Top row index from the previous onScroll call; the queues are cleared only when this
	 * changes.
	 */
	private int lastfirstVisibleItem=0;
	private class ViewCache{
		View view;
		long lastActivteTime;
	}
	/**
	 * Every inflated row with its last use time. It grows until setAlbumList clears it, and its
	 * rows are reused, never dropped.
	 */
	ArrayList<ViewCache> cacheViewList=new ArrayList<ViewCache>();

	public AlbumListViewEx(Context context) {
		super(context);
		initialize();
	}

	public AlbumListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	/**
	 * friend must be non-null, because isDataReady is called on it. Observing moves from the old
	 * friend to the new one, and the cache is emptied because its rows carry album ids from the
	 * previous list.
	 */
	public void setAlbumList(List<Album> albumList, Friend friend){
		if(mFriend!=null) {
			mFriend.removeObserver(this);
		}
		mAlbumList=albumList;
		mFriend=friend;
		if(!mFriend.isDataReady()) {
			mFriend.addObserver(this);
			DataCenter.getInstance().requestHttpTask(mFriend);
		}
		cacheViewList.clear();		
		if(mAdapter == null){
			mAdapter=new AlbumListAdapter();
			this.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void refresh(){
		if(mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * While true, onFinish and onError skip their redraw; refresh and the return to scroll idle
	 * still redraw.
	 */
	public void setSuspendStatus(boolean suspend){
		mSuspend=suspend;
	}

	private void initialize(){
		
		setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.i(TAG,"onScroll:---"+firstVisibleItem+"--"+lastfirstVisibleItem);
				// onScroll fires many times per gesture, so the HTTP and thumbnail decoding queues
				// are cleared only when the top row moves, e.g. from 3 to 4.
				if(lastfirstVisibleItem!=firstVisibleItem) {
					Log.i(TAG,"onScroll:xxxxxxxx");
					lastfirstVisibleItem=firstVisibleItem;
					HttpTaskHandler.getInstance().clearHttpRequestQueue(2);
					ThumbnailManager.getManager().clearThumbnailDecodingQueue(2);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){
				// Rebinding after scrolling stops lets getView request any album that is still not
				// ready.
				case OnScrollListener.SCROLL_STATE_IDLE:
					refresh();
				default:
					break;
				}		
			}			
		});
	
	}
	
	//add an viewItem to the cache list
	private void addViewItemToCache(View view){
		ViewCache cacheview=new ViewCache();
		cacheview.view=view;
		cacheview.lastActivteTime=System.currentTimeMillis();
		cacheViewList.add(cacheview);
		UtilLog.d(TAG, "cacheview Item count"+cacheViewList.size());
	}

	private void clearCacheViewList(){
		cacheViewList.clear();
	}
	
	/**
	 * Picks the smallest lastActivteTime, keeping the earlier entry on ties, and restamps it so
	 * the next call picks another row. It returns null only when the cache is empty.
	 */
	private View getOldestCacheView(){
		View view=null;	
		ViewCache oldestCacheView=null;
		//get the oldest viewItem to reuse
		for(ViewCache cacheview: cacheViewList){
			if(oldestCacheView==null) {
				oldestCacheView=cacheview;
			}
			else if(oldestCacheView.lastActivteTime>cacheview.lastActivteTime) {
				oldestCacheView=cacheview;
			}
		}
		
		if(oldestCacheView!=null){
			oldestCacheView.lastActivteTime=System.currentTimeMillis();
			view=oldestCacheView.view;
		}
		
		return view;
	}
	
	//try to fetch an existing AlbumItem View from viewcache for displaying Album
	private View getViewFromCacheById(View recommendView, String albumId){
		View view=recommendView;
		View targetView=null;
	
		UtilLog.d(TAG, "cacheview Item size(): "+cacheViewList.size());
		// This is one less than the number of rows on screen: rows 3 through 8 give 5.
		int visitItemCount=getLastVisiblePosition() - getFirstVisiblePosition();
		if(visitItemCount>5){
			UtilLog.d(TAG, "visiableItem > 5==================================");
		}
		UtilLog.d(TAG, "visitItemCount: "+visitItemCount);
		
		//get the indicated Album if in the cacheviewList
		for(ViewCache cacheview: cacheViewList){
			ViewHolder holder=(ViewHolder)(cacheview.view.getTag());
			if(albumId.equals(holder.albumId)){
				targetView=cacheview.view;
				cacheview.lastActivteTime=System.currentTimeMillis();
				view=targetView;
				break;
			}
		}
		
		//if not found in cache viewlist and the viewcache count is larger than visited item plus extra 4 items, reuse one from the cacheViewList
		if(targetView==null) {			
			// Reuse needs the cache to exceed the visible span plus 4. With visitItemCount 5, ten
			// cached rows must exist before the oldest one is taken for another album.
			if(cacheViewList.size()>visitItemCount+4){
				//get last used view
				targetView=getOldestCacheView();
				if(targetView!=null) {
					view=targetView;
				}
			}	
		}
		
		//if not reusable, derive a new ViewItem then add to cacheList
		if(targetView==null){
			view=LayoutInflater.from(getContext()).inflate(R.layout.album_list_item, null);
			ViewHolder holder=new ViewHolder();
			holder.textName=(TextView)view.findViewById(R.id.textName);
			holder.photoPreviewV = (PhotoPreviewView) view.findViewById(R.id.photoPreviewView);
			view.setTag(holder);
			
			//cache the created view to improve the scrolling performance
			addViewItemToCache(view);
		}
		
		return view;
		
	}
	
	@Override
	protected void onAttachedToWindow(){
		refresh();
		super.onAttachedToWindow();
	}
	
	@Override
	public void onStartLoading() {
		
	}

	/**
	 * Called for the friend and for each album that getView subscribed to.
	 */
	@Override
	public void onFinish() {
		if(!mSuspend) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onError() {
		if(!mSuspend) {
			mAdapter.notifyDataSetChanged();
		}
	} 
	
	@Override
	protected void onDetachedFromWindow(){
		if(mFriend!=null) {
			mFriend.removeObserver(this);
		}
		super.onDetachedFromWindow();
	}
	
	static class ViewHolder {
		PhotoPreviewView photoPreviewV;
		TextView textName;
		String albumId;
	}
	
	private class AlbumListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public AlbumListAdapter(){
			mInflater= LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return mAlbumList==null ? 0 : mAlbumList.size();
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
			ViewHolder holder;
			View view;
			Album album;
			
			UtilLog.d(TAG, "getView:"+position);
			
			album = mAlbumList.get(position);
			
			view=getViewFromCacheById(convertView, album.id);
			holder = (ViewHolder)(view.getTag());
			// Set on every bind, because a taken-over row may still hold another album's id, and
			// the cache lookup matches on that id.
			holder.albumId=album.id;
			
			if(album.isDataReady()){
				UtilLog.d(TAG, "album is ready");
				UtilLog.d(TAG, "set album for preview photo");
				holder.photoPreviewV.setAlbum(album);
			}
			else{
				UtilLog.d(TAG, "album is not ready");
				// Until the album is ready, the row subscribes this list to it, requests it and
				// shows the default preview. The redraw that follows onFinish fills the row in.
				album.addObserver(AlbumListViewEx.this);
				DataCenter.getInstance().requestHttpTask(album);
				holder.photoPreviewV.setDefaultUI();
			}
			
			// The caption is the name followed by the count, e.g. "Trips (12)".
			holder.textName.setText(album.name+" ("+album.count+")");
			
			return view;
		}		
	}
}
