/*
 * Album takes part in the HTTP task flow through two request slots. getRequestUrlByIndex gives
 * each slot's path and whether the slot is already done, handleResponse parses that slot's answer
 * into photoList and records success, and isDataReady combines the slot flags. setDataDirty resets
 * both flags and the list for a full reload.
 */
package com.taltenix.fbphoto.data;

import java.util.ArrayList;

/**
 * One album of a user. A photo album loads its photos in step 0; the video album merges the
 * user's tagged videos (step 0) and uploaded videos (step 1).
 */
public class Album extends HttpTaskRequest {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public int count;
	public boolean isVideoAlbum;
	public String coverPhotoId;
	public String coverPhotoUrl;
	public String userId;
	public String userName;
	public ArrayList<Photo> photoList = new ArrayList<Photo>();
	/**
	 * One flag per request slot; the index is the counter passed to getRequestUrlByIndex and
	 * handleResponse.
	 */
	boolean[] isDataReady = new boolean[2];

	public Album(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	@Override
	public boolean isDataReady() {
		// A photo album needs only slot 0; for example, flags {true, false} count as ready for a
		// photo album but not for the video album.
		return isDataReady[0] && (!isVideoAlbum || isDataReady[1]);
	}

	@Override
	public void setDataDirty() {
		isDataReady[0] = false;
		isDataReady[1] = false;
		// The list is emptied too, so a reload does not merge with stale photos.
		photoList.clear();
	}

	@Override
	public int getRequestCount() {
		return 2;
	}

	@Override
	public HttpRequestParam getRequestUrlByIndex(int counter) {
		HttpRequestParam ret = new HttpRequestParam();
		ret.parameters = new android.os.Bundle();
		if (isVideoAlbum) {
			// The ready flag lets the caller skip a slot that has already loaded.
			ret.url = (counter == 0) ? userId + "/videos" : userId + "/videos/uploaded";
			ret.isReady = isDataReady[counter];
		} else if (counter == 0) {
			ret.url = id + "/photos";
			ret.parameters.putString("limit", "200");
			ret.isReady = isDataReady[0];
		} else {
			// A photo album uses no second request, so slot 1 is reported as already done.
			ret.isReady = true;
		}
		return ret;
	}

	@Override
	public void handleResponse(int counter, String result) {
		boolean parseOK = isVideoAlbum
				? FacebookParser.parseVideoAlbum(result, null, userId, userName, this)
				: FacebookParser.parsePhotoList(result, this);
		// A failed parse leaves the slot not ready, so isDataReady stays false until a later
		// answer parses.
		isDataReady[counter] = parseOK;
		if (parseOK)
			notifyObservers();
		else
			notifyObserversError();
	}

	@Override
	public void handleLocalRequest(int counter) {
	}

	@Override
	public int getRange() {
		return 0;
	}
}
