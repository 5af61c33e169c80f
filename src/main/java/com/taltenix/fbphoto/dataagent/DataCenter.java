/*
 * Process-wide holder for the user's own info, local file info, the current album and friend
 * selection, and the gate that queues HTTP requests. The single instance is created on the first
 * getInstance call and reused after that.
 */
package com.taltenix.fbphoto.dataagent;

import android.os.Handler;

import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.HttpTaskHandler;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.data.LocalInfo;
import com.taltenix.fbphoto.data.MyInfo;

public class DataCenter {
	// ============================================
	public MyInfo mMyInfo;
	public LocalInfo mLocalInfo;
	private Object mAlbum;
	private Friend mFriend;
	private HttpTaskHandler mHttpTaskHandler ;
	// ============================================
	private static DataCenter mSingleton;
	// ============================================
	public Handler mHandler;
	// ============================================

	private DataCenter() {
		mMyInfo = new MyInfo();
		mLocalInfo = new LocalInfo();
		mHttpTaskHandler = HttpTaskHandler.getInstance();
		// A Handler built with no arguments binds to the calling thread's Looper, so the first
		// getInstance call must come from a thread that has one.
		mHandler = new Handler();
	}

	public static DataCenter getInstance() {
		if (mSingleton == null) {
			mSingleton = new DataCenter();
		}
		return mSingleton;
	}

	// ============================================
	public void requestHttpTask(HttpTaskRequest httpTaskRequest) {
		// Requests already in flight or already loaded are dropped, so repeated calls do not queue
		// duplicates.
		if (httpTaskRequest.isRequesting() || httpTaskRequest.isDataReady()) {
			return;
		}
		this.mHttpTaskHandler.addHttpRequestQueue(httpTaskRequest);
	}

	// ============================================
	public void setCurrentAlbum(Object album) {
		mAlbum = album;
	}

	public Object getCurrentAlbum() {
		return mAlbum;
	}

	// ============================================
	public void setCurrentUser(Friend friend) {
		mFriend = friend;
	}

	public Friend getCurrentFriend() {
		return mFriend;
	}
}
