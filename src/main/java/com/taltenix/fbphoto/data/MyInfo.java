/*
 * Holds the signed-in user's profile and friend list, fetched in two requests:
 * getRequestUrlByIndex gives the Graph path and ready flag for index 0 ("me") and 1
 * ("me/friends"), and handleResponse parses each reply, stores the outcome in isDataReady and
 * notifies observers only on success. Other indices are handed to Friend. clearAllData resets the
 * fields and marks both requests as not ready again.
 */
package com.taltenix.fbphoto.data;

import com.taltenix.fbphoto.transfer.TransferFileManager;
import com.taltenix.fbphoto.util.UtilLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfo extends Friend {


	public ArrayList<Friend> friendList = new ArrayList<Friend>();
	// ================================================

	public MyInfo() {
		super("me");
		this.isDataReady[0] = false; //MyInfo
		this.isDataReady[1] = false; //FriendList
	}
	
	@Override
	public int getRange() {
		return 0;
	}
	
	@Override
	public Album getVideoAlbum() {
		return videoAlbum;
	}


	private boolean onPaserProfileData(String respondData) {
		boolean isOK = false;
		if (respondData != null) {
			UtilLog.d("MyInfo", respondData);
			try {
				JSONObject respondJSObj = new JSONObject(respondData);
				// Once the id is read the transfer queue is cleared and the transfer record
				// reloaded, before the name is parsed, so these run even if a missing "name" then
				// makes the parse fail.
				this.id = respondJSObj.getString("id");
				TransferFileManager.getManager().clearAllTransferingQueue();
				TransferFileManager.getManager().readTransferRecord();
				this.profilePicture = "https://graph.facebook.com/" + this.id + "/picture";
				this.name = respondJSObj.getString("name");
				// network="" 可能没有该选项
				String network = respondJSObj.optString("location", "");
				if (network.length() > 0) {
					JSONObject networkJSObj = new JSONObject(network);
					this.location = networkJSObj.optString("name", "");
				}
				isOK = true;
			} catch (JSONException e) {
				e.printStackTrace();
				UtilLog.d("MyInfo", "get my profile error");
			}
		}
		return isOK;
	}

	public void setAlbumDirty(String albumId) {
		for (Album album : this.albumList) {
			// A null albumId marks every album; otherwise video albums reached before the first id
			// match are marked as well, and the loop stops at that match.
			if (albumId == null || album.isVideoAlbum) {
				album.setDataDirty();
			} else {
				if (album.id.equals(albumId)) {
					album.setDataDirty();
					break;
				}
			}
		}
	}
	
	public void setVideoAlbumDirty() {
		if(videoAlbum!=null){
			videoAlbum.setDataDirty();
		}
	}

	// =========================================
	// 数据操作
	@Override
	public HttpTaskRequest.HttpRequestParam getRequestUrlByIndex(int index) {
		HttpTaskRequest.HttpRequestParam param = super.getRequestUrlByIndex(index);
		switch (index) {
		case 0:
			// The picture URL carries the current auth token and is rebuilt on each request for
			// index 0.
			this.profilePicture = "https://graph.facebook.com/me/picture?access_token="
					+ FacebookSettings.getInstance().getAuthToken();
			param.url = "me";
			param.isReady = this.isDataReady[index];
			break;
		case 1:
			param.url = "me/friends";
			param.isReady = this.isDataReady[index];
			break;
		default:
			break;
		}
		return param;
	}

	@Override
	public void handleResponse(int index, String respondData) {
		switch (index) {
		case 0:
			// The parse result becomes the ready flag, so a failed parse leaves that index marked
			// not ready.
			this.isDataReady[index] = onPaserProfileData(respondData);
			if (this.isDataReady[index]) {
				notifyObservers();
			}
			break;
		case 1:
			this.isDataReady[index] = FacebookParser.parseFriendsList(respondData, friendList);
			if (this.isDataReady[index]) {
				notifyObservers();
			}
			break;
		default:
			super.handleResponse(index, respondData);
			break;
		}

	}

	@Override
	public void handleLocalRequest(int index) {
	}
	
	public void clearAllData() {
		this.name = "";
		this.location = "";
		this.profilePicture = "";
		this.albumList.clear();
		this.videoAlbum = null;
		this.friendList.clear();
		
		for (int i = 0; i < this.isDataReady.length; i++) {
			this.isDataReady[i] = false;
		}
	}
}
