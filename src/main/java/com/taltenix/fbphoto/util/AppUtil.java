/*
 * Static helpers for file I/O, paths, intents and media type checks. saveInputStream calls
 * createFolder, which calls getFolderPath, so the parent directory of a file path exists before
 * writing; getFileName and getFolderPath both split a path at its last slash. The intent helpers
 * open an external market search or start the upload-selection activity with extras that activity
 * reads.
 */
package com.taltenix.fbphoto.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.taltenix.fbphoto.activity.PhotoUploadSelectActivityEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class AppUtil {
	
	/**
	 * Joins every line into one string with the line breaks dropped, so "a\nb" yields "ab", then
	 * closes the stream.
	 */
	public static String read(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
		  sb.append(line);
		}
		in.close();
		return sb.toString();
		}
	
	/**
	 * Does nothing when in is null. Otherwise the parent folder is created first so
	 * FileOutputStream can open the path; the input stream itself is left open for the caller.
	 */
	public static void saveInputStream(InputStream in, String fn) throws Exception {	
		if (in != null) {
			createFolder(fn);
			File file = new File(fn);
			if (file != null) {
				FileOutputStream outputstream = new FileOutputStream(file);
				if (outputstream != null) {
					byte[] buffer = new byte[1024];
					int len=0;
					try {
						while ((len = in.read(buffer, 0, buffer.length))!=-1) {					
							outputstream.write(buffer, 0, len);
						}
					} catch (IOException e) {
						// A partial file would later count as downloaded.
						file.delete();
						throw e;
					} finally {
						outputstream.close();
					}
				}
			}
		}
	}
	
	/**
	 * Example: ("/sdcard/a/b.jpg", ".jpg") gives "b.jpg" and ("/x/clip", ".mp4") gives "clip.mp4";
	 * a path with no slash is used whole.
	 */
	public static String getFileName(String fp, String fileExt) {
		int stop = fp.lastIndexOf("/");
        String fn;
        if (stop >= 0) 
        	fn = fp.substring(stop+1);
        else
        	fn = fp;
        // ensure it ends with .fileExt
        if (!fn.endsWith(fileExt))
        	fn = fn + fileExt;
              
        return fn;
	}
	
	/**
	 * Example: "/sdcard/a/b.jpg" gives "/sdcard/a"; with no slash the whole string is returned.
	 */
	public static String getFolderPath(String fp) {
		int stop = fp.lastIndexOf("/");
        String fn;
        if (stop >= 0) 
        	fn = fp.substring(0, stop);
        else
        	fn = fp;
              
        return fn;
	}
	
	public static void createFolder(String fp) {
		String fn = getFolderPath(fp);

	    // check if filepath folder exists - if not create it.
	    File file = new File(fn);
	    if (!file.exists()) {
	    	file.mkdirs();
	    }
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	    // True when at least one activity can handle the bare action as a default match.
	    return list.size() > 0;
	}
	
	public static void buyProVersion(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://market.android.com/search?q=pname:com.taltenix.fbphotopro"));
        context.startActivity(i);		
	}
	
	public static void startPhotoUploadSelectActivity(Context context, long milliSeconds, boolean isVideo, String albumId, String albumTitle) {
		// files can be a photo or video
		if (albumTitle == null || albumTitle.length()==0)
			albumTitle = (isVideo) ? "Videos" : "Power Album Photos";
			
		Intent i = new Intent(context, PhotoUploadSelectActivityEx.class);		
		i.putExtra("timeLaterThan", milliSeconds);	
		i.putExtra("isVideo", isVideo);
		// Video uploads carry an empty album id, so only photos target the chosen album.
		i.putExtra("albumId", (isVideo) ? "" : albumId);
		i.putExtra("albumName", albumTitle);
		context.startActivity(i);
	}
	
	public static boolean isVideo(String path)
	{
		// Matches only all-lowercase or all-uppercase extensions, so "clip.Mp4" is not treated as
		// a video.
		return path != null &&
			(path.endsWith(".mp4")||path.endsWith(".MP4")	
			 ||path.endsWith(".3gp")||path.endsWith(".3GP")	);		
	}
	
}
