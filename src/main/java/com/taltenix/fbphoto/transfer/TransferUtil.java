/*
 * Static helpers used by TransferFileManager. Some build transfer sets from a Photo or Album for
 * download, or from a Photo for upload. One posts a local file to a Graph API endpoint as a
 * multipart request with a progress listener. Others show or cancel a single app notification, and
 * save or load the record list as a serialized object in private app storage keyed by user id.
 */
package com.taltenix.fbphoto.transfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.activity.AppContextData;
import com.taltenix.fbphoto.activity.DownloadActivity;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.transfer.CustomMultipartEntity.ProgressListener;
import com.taltenix.fbphoto.transfer.TransferFbObjectSet.TransferSingleObject;
import com.taltenix.fbphoto.util.AppUtil;
import com.taltenix.fbphoto.util.HttpUtil.HttpException;
import com.taltenix.fbphoto.util.UtilLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class TransferUtil {

	 final static String TAG="TransferUtil";
	 
	 /**
	  * One fixed id, so each new notification replaces the previous one and cancelNotification
	  * removes it.
	  */
	 private static final int TRANSFER_NOTIFICATION_ID = 1;
	 
	 public static TransferFbObjectSet generateDownloadObjectSet(Photo src) {
		 if (src == null)
			 return null;
		 // Builds a one-item set keyed by the photo id with an empty name; the large URL is
		 // downloaded to the photo's mapped SD card path, and the small URL is used for display.
		 TransferFbObjectSet object = new TransferFbObjectSet(src.id, "");
		 object.setDislayPicture(src.photoUrl_Small);
		 TransferSingleObject singleObject = new TransferSingleObject();
		 singleObject.fbObjectId = src.id;
		 singleObject.photoUrl = src.photoUrl_Large;
		 singleObject.fileSavePath = src.getMapPathonSdCard();
		 singleObject.photoUrl_small = src.photoUrl_Small;
		 object.addSingleObject(singleObject);
		 return object;
	 }
	 
	 public static TransferFbObjectSet generateDownloadObjectSet(Album src) {
		 if (src == null)
			 return null;
		 TransferFbObjectSet destObject = new TransferFbObjectSet(src.id, src.name);
		 destObject.setDislayPicture(src.coverPhotoUrl);
		 TransferSingleObject singleObject = null;
		 // Adds one item per photo. The profile header is added only if the loop ran at least
		 // once, so an empty album yields a set with no items and no header.
		 for (Photo photo : src.photoList) {
			 singleObject = new TransferSingleObject();
			 singleObject.fbObjectId = photo.id;
			 singleObject.photoUrl = photo.photoUrl_Large;
			 singleObject.fileSavePath = photo.getMapPathonSdCard();
			 singleObject.photoUrl_small = photo.photoUrl_Small;
			 destObject.addSingleObject(singleObject);
		 }
		 //Add the owner's profile picture as header of the transfer object
		 if (singleObject != null) {
			  singleObject = new TransferFbObjectSet.TransferSingleObject();
				singleObject.fbObjectId = src.userId + "_profile"; 
				singleObject.photoUrl = "https://graph.facebook.com/" + src.userId + "/picture";
				// The header saves to the download folder plus the owner's name plus "/user.pic".
				singleObject.fileSavePath = FacebookSettings.getDownloadStorageFolder() + src.userName+"/"+"user.pic";
				singleObject.photoUrl_small = singleObject.photoUrl;
				destObject.addHeader(singleObject);
		 }
		 return destObject;
	 }
	 
	 public static TransferFbObjectSet generateUploadObjectSet(Photo src, String selectedAlbumId, String topMessage) {
		 if (src == null)
			 return null;
		 if (selectedAlbumId == null)
			 selectedAlbumId = "";
		 // For uploads, photoUrl_Large is the local source path and fileSavePath carries the
		 // target album id. A null album id becomes "", which later selects me/photos; the set's
		 // name is the source file name.
		 TransferFbObjectSet object = new TransferFbObjectSet(src.id, AppUtil.getFileName(src.photoUrl_Large,""));
		 object.isUpload = true;
		 object.setDislayPicture(src.photoUrl_Small);
		 TransferSingleObject singleObject = new TransferSingleObject();
		 singleObject.fbObjectId = src.id;
		 singleObject.photoUrl = src.photoUrl_Large;
		 singleObject.fileSavePath = selectedAlbumId;
		 singleObject.isVideo = src.isVideo;
		 singleObject.photoUrl_small = src.photoUrl_Small;
		 singleObject.additionalMessage = topMessage;
		 object.addSingleObject(singleObject);
		 return object;
	 }
	 
	public static void uploadFileToFacebook(String accessToken, String topMessage,
			String targetAlbumId, boolean isVideo, String srcFileUri, 
			ProgressListener listener) throws HttpException {
	    HttpClient httpclient = new DefaultHttpClient();
	    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	    String grahpUrl = null;
	    // A video always goes to me/videos whatever album is given. A photo with a non-empty album
	    // id goes to that album's photos, and an empty id such as "" goes to me/photos.
	    if (isVideo)
	    	grahpUrl = "https://graph.facebook.com/me/videos";
	    else {
	    	if (targetAlbumId != null && targetAlbumId.length() > 0) 
		    	grahpUrl = "https://graph.facebook.com/"+targetAlbumId+"/photos";
		    else 
		    	grahpUrl = "https://graph.facebook.com/me/photos";
	    }
	    HttpPost httppost = new HttpPost(grahpUrl);
			
	    // The listener is handed to the entity; TransferFileManager turns the counts it receives
	    // into a percentage of the file size.
	    CustomMultipartEntity mpEntity = new CustomMultipartEntity(listener);
	    File file = new File(srcFileUri);
	    try {
			mpEntity.addPart("access_token", new StringBody(accessToken));
		} catch (UnsupportedEncodingException e1) {
			// Encoding failures in the text parts are reported as HTTP_URL_INVALID.
			throw new HttpException(HttpException.HTTP_URL_INVALID);
		}
	    mpEntity.addPart("source", new FileBody(file, "image/jpeg"));
	    if (topMessage != null)
	    	try {
				mpEntity.addPart("message", new StringBody(topMessage));
			} catch (UnsupportedEncodingException e) {
				throw new HttpException(HttpException.HTTP_URL_INVALID);
			}
	    httppost.setEntity(mpEntity);
	    UtilLog.d(TAG, "executing request " + httppost.getRequestLine());
	    HttpResponse response;
	    try {
			response = httpclient.execute(httppost);
		} catch (IOException e) {
			// Once the request has been sent, every exit path shuts the client's connection
			// manager down, whether it returns or throws.
			httpclient.getConnectionManager().shutdown();
			throw new HttpException(HttpException.HTTP_UNKNOWN_IO_EXCEPTION);
		}
	    HttpEntity resEntity = response.getEntity();
	    StatusLine stLineEntity = response.getStatusLine();
	    UtilLog.d(TAG, "getStatusLine " + response.getStatusLine());	    
	    // Any status other than 200 counts as a failure; the client is shut down without consuming
	    // the response body.
	    if (stLineEntity == null || 
	    		stLineEntity.getStatusCode() != HttpStatus.SC_OK) {
	    	httpclient.getConnectionManager().shutdown();
	    	throw new HttpException(HttpException.HTTP_UNKNOWN_IO_EXCEPTION);
	    }
	    // On success the body is consumed before shutdown but never read, so nothing from the
	    // response reaches the caller.
	    if (resEntity != null) 
	    {
	      try {
			resEntity.consumeContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    }
	    httpclient.getConnectionManager().shutdown();
	}
	
	public static void sendNotification(String message) {
		Context context = AppContextData.getInstance().getApplicationContext();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		int icon = R.drawable.icon;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = context.getText(R.string.app_name);
		CharSequence contentText = message;
		// Tapping the notification opens DownloadActivity; the ticker and body both show the
		// message, and the title is the app name.
		Intent notificationIntent = new Intent(context, DownloadActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText)
				.setWhen(when).setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).build();
		mNotificationManager.notify(TRANSFER_NOTIFICATION_ID, notification);
	}
	
	public static void cancelNotification() {
		Context context = AppContextData.getInstance().getApplicationContext();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		mNotificationManager.cancel(TRANSFER_NOTIFICATION_ID);
	}
	
	/**
	 * The file name is "transfer_ex2" followed by the user id, for example "transfer_ex2123" for
	 * id "123"; a null id uses the bare name. Each call overwrites the whole file, and false is
	 * returned on an IO error. The list and its elements must be Serializable.
	 */
	public static boolean saveTransferRecord(String fbId, List<TransferFbObjectSet> record) {
		boolean retValue = false;
		Context context = AppContextData.getInstance().getApplicationContext();
        String fileName = "transfer_ex2";
        if (fbId != null)
        	fileName = fileName + fbId;
        try (FileOutputStream fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			ObjectOutputStream obOut = new ObjectOutputStream(fOut);
			obOut.writeObject(record);
	        obOut.flush();
	        obOut.close();	
	        retValue = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
        return retValue;
	}
	
	@SuppressWarnings("unchecked")
	public static List<TransferFbObjectSet> readTranferRecord(String fbId) {
		Context context = AppContextData.getInstance().getApplicationContext();
		String fileName = "transfer_ex2";
        if (fbId != null)
        	fileName = fileName + fbId;
        ArrayList<TransferFbObjectSet> record = null;
        try (FileInputStream fIn = context.openFileInput(fileName)) {
			ObjectInputStream obIn = new ObjectInputStream(fIn);
			record = (ArrayList<TransferFbObjectSet>) obIn.readObject();
			obIn.close();	
		} catch (IOException e) {
			record = null;
		} catch (ClassNotFoundException e) {
			record = null;
			e.printStackTrace();
		}
        return record;
	}
}
