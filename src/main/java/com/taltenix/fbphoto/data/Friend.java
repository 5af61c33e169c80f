/*
 * Represents one Facebook user as a request made of numbered steps, run by HttpTaskRequest.run.
 * Steps 0 and 1 are marked done in the constructor, so they are skipped. Steps 2 to 5 fetch the
 * album list, the two video lists and a batch of album cover photos. getRequestUrlByIndex builds
 * each step and reports its flag in isDataReady. handleResponse parses the reply into albumList
 * and stores whether the parse worked in that flag. Step 5 reads albumList, so it relies on step 2
 * having filled it earlier in the same run or a previous one.
 */
package com.taltenix.fbphoto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend extends HttpTaskRequest {
	public String		id; 
	public String		name; 
	public String		location; 
	public String		profilePicture;
	/**
	 * Raised by one each time the step 5 cover batch is built.
	 */
	public int			requestAlbumCoverCount;
	public ArrayList<Album> albumList = new ArrayList<Album>();
	
	protected Album			videoAlbum;	
	
	/**
	 * Six steps, indices 0 to 5; isDataReady has room for ten flags, but the request loop reads
	 * only the first six.
	 */
	protected int requestCount = 6;
	boolean[] isDataReady = new boolean[10];
	public Album getVideoAlbum() {
		return videoAlbum;
	}
	
	public Friend(String uid) {
		id = uid; 
		profilePicture = "https://graph.facebook.com/"+id+"/picture";
		isDataReady[0] = true;
		isDataReady[1] = true;
	}
	
	/**
	 * Created once and reused, so steps 3 and 4 both add their videos to the same album object.
	 */
	protected void buildEmptyVideoAlbum() {
		if (videoAlbum==null) {
			videoAlbum = new Album(this.id, this.name);
			videoAlbum.id = this.id +"/videos";
			videoAlbum.name = "Videos";
			videoAlbum.count = 0;
			videoAlbum.isVideoAlbum = true;
			
		}
	}
	
	public boolean isDataReady() {
		// Checks flags 0 through requestCount-2; with six steps that is indices 0 to 4, so the
		// cover step's flag does not affect the result.
		for (int i=0; i<requestCount-1; i++) {
			if (!isDataReady[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getRequestCount() {
		return requestCount;
	}

	/*
	 * 	0, 1: unused, marked ready in the constructor
	 * 	2: album list
	 * 	3: video album
	 * 	4: uploaded video album
	 * 	5: album cover info
	 */
	@Override
	public HttpRequestParam getRequestUrlByIndex(int counter) {
		HttpRequestParam ret = new HttpRequestParam();
		Bundle parameters = new Bundle();
		ret.parameters = parameters;
		switch (counter) {
		case 0: {
			ret.url = "";
		} break;
		
		case 1: {
			ret.url = "";
		} break;
		
		case 2: {
			ret.url = id +"/albums";
	        parameters.putString("limit","200");
	        parameters.putString("offset","0");
		} break;
		
		case 3: {
			ret.url = id + "/videos";
		} break;

		case 4: {
			ret.url =id + "/videos/uploaded";
		} break;
		
		case 5: {
			ret.url = "";
			buildRequestAlbumCover(ret);
		} break;

		}	
		
		// A set flag makes HttpTaskRequest.run skip this step, so steps that already parsed are
		// not fetched again.
		ret.isReady = isDataReady[counter];
		return ret;
    }

	void buildRequestAlbumCover(HttpRequestParam ret){
		Bundle parameters = ret.parameters; 
        parameters.putString("limit","200");
        parameters.putString("offset","0");
		ret.httpMethod = "POST";
        JSONArray batchRequestList = new JSONArray();

		int coverRequestCount = 0;
		for(Album album : albumList) {
        	if (album.isVideoAlbum)
        		continue;
        	
        	JSONObject request = new JSONObject();
        	try {
				request.put("method", "GET");
				request.put("relative_url", album.coverPhotoId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	batchRequestList.put(request);
        	coverRequestCount++;
        	// The check runs after the increment, so the batch holds at most 26 cover requests.
        	if (coverRequestCount>25) {
        		break;
        	}
        }
		requestAlbumCoverCount += 1;
		parameters.putString("batch", batchRequestList.toString());
		
    
	}
	@Override
	public void handleLocalRequest(int counter) {
		
	}
	
	@Override
	public void handleResponse(int counter, String result) {
		boolean parseOK = false;
        switch (counter) {
        case 2: {
        	parseOK = FacebookParser.parseAlbumList(result, this.albumList, this.id, this.name);
			
        } break;

        case 3:
        case 4: {
        	this.buildEmptyVideoAlbum();
        	parseOK = FacebookParser.parseVideoAlbum(result, this.albumList, id, name, this.videoAlbum);

            // Removing and then inserting keeps a single copy of the video album at the front of
            // the list; with no videos it is taken out of the list.
            if (videoAlbum.photoList.size()>0) {
            	this.albumList.remove(videoAlbum);
            	this.albumList.add(0, videoAlbum);
            }
            else {
            	this.albumList.remove(videoAlbum);
            }
            
        	if (parseOK) {
        		if (counter== 3) {
        			videoAlbum.isDataReady[0] = true;
        		}
        		else if (counter==4) {
        			videoAlbum.isDataReady[1] = true;
        		}
        		
        	}
        } break;
        
        case 5: {
        	parseOK = FacebookParser.parseAlbumCover(result, this.albumList, id, name);

        } break;
		}
        
		// A failed parse leaves the flag false, so the next run of this request sends the step
		// again.
		isDataReady[counter] = parseOK;
	    if (parseOK) {
			notifyObservers();
		}
	}
	public int getRange() {
		return 0;
	}





}
