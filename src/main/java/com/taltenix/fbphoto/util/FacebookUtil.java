/*
 * Creates an album for the signed-in user through the shared client held by FacebookSettings and
 * returns the new album id. Any network, JSON or Facebook error yields an empty string, so callers
 * must treat "" as failure.
 */
package com.taltenix.fbphoto.util;

import android.os.Bundle;

import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.sdk.FacebookError;
import com.taltenix.fbphoto.sdk.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class FacebookUtil {

	/**
	 * create a new album in facebook 
	 */
	public static String createAlbum(String accessToken, String albumName, String msg) {		
		String albumId = "";
		
		Bundle params = new Bundle();
	    params.putString("name", albumName);
	    // The description is added only when non-empty. The accessToken argument is not read; the
	    // request goes through the shared client.
	    if (msg!=null && msg.length()>0)
	    	params.putString("message", msg);	    

	    try {
	    	String tmpAlbumId = FacebookSettings.getInstance().mFacebook.request("https://graph.facebook.com/me/albums", params, "POST");
	    	albumId = Util.parseJson(tmpAlbumId).getString("id");
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (JSONException e) {
			e.printStackTrace();
			albumId = "";
		} catch (FacebookError e) {
			e.printStackTrace();
			albumId = "";
		}
		
		return albumId;
	} 	
	
	
}
