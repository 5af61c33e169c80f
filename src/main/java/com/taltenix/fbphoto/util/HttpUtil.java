/*
 * Network helpers: checkNetworkConnection reports whether the active network is connected, and
 * getHttpUrl performs a GET and returns the response body stream. getHttpUrl repeats the same
 * connectivity check using the application context from AppContextData. It then opens the URL,
 * sets a 3-second connect timeout and an optional User-Agent, and accepts only HTTP 200. Each
 * failure along the way becomes an HttpException carrying a code.
 */
package com.taltenix.fbphoto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taltenix.fbphoto.activity.AppContextData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Provide methods for network connections and fetching data.
 * 
 */
public class HttpUtil {
	final static String TAG = "HttpUtil";

	/**
	 * The error code is HTTP_URL_INVALID, HTTP_UNKNOWN_IO_EXCEPTION, or, for a non-200 reply, the
	 * HTTP status itself, such as 404. The two constants (1 and 2) do not clash with real status
	 * codes, which start at 100.
	 */
	public static class HttpException extends Exception {
		private static final long serialVersionUID = 1L;
		public static final int HTTP_URL_INVALID = 1;
		public static final int HTTP_UNKNOWN_IO_EXCEPTION = 2;
		int mErrorCode = 0;

		public HttpException(int errorCode) {
			mErrorCode = errorCode;
		}
	}

	public static void createAlbum() {
	}
	
	/**
	 * Returns false when the connectivity service is missing, no network is active, or the active
	 * one is not in the CONNECTED state (for example, still CONNECTING).
	 */
	public static boolean checkNetworkConnection(Context cxt) {
		// check network capability before opening Http URL
		boolean isNetworkConnected = true;
		ConnectivityManager connManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connManager) {
			isNetworkConnected = false;
		} else {
			NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
			if (null == activeNetInfo
					|| activeNetInfo.getState() != NetworkInfo.State.CONNECTED) {
				isNetworkConnected = false;
			}
		}
		return isNetworkConnected;
	}

	public static InputStream getHttpUrl(String url, String userAgent)
			throws HttpException {
		if(!url.contains("http://")&&!url.contains("https://")){
			url = "" + url;
		}
		
		Context cxt = AppContextData.getInstance().getApplicationContext();

		// check network capability before opening Http URL
		InputStream is = null;
		ConnectivityManager connManager = (ConnectivityManager) cxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If the connectivity service is unavailable, the check and the request are both skipped
		// and null is returned, so callers must handle a null stream.
		if (connManager != null) {
			NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
			if ((activeNetInfo == null)
					|| (activeNetInfo.getState() != NetworkInfo.State.CONNECTED)) {
				// no Internet connection
				throw new HttpException(HttpException.HTTP_UNKNOWN_IO_EXCEPTION);
			}
		
			if (url != null) {
				// Check url string to ensure it is not null.
				URL httpUrl = null;
				try {
					httpUrl = new URL(url);
				} catch (MalformedURLException e) {
					throw new HttpException(HttpException.HTTP_URL_INVALID);
				}

				// Open connection with TIMEOUT and Request Method set.
				URLConnection connection;
				try {
					UtilLog.d(TAG, "Open connection.....");
					connection = httpUrl.openConnection();
				} catch (IOException e) {
					throw new HttpException(
							HttpException.HTTP_UNKNOWN_IO_EXCEPTION);
				}
	
				// Check if connection is an HttpURLConnection instance.
				HttpURLConnection httpConnection;
				try {
					UtilLog.d(TAG, "Check if connection is an HttpURLConnection instance.");
					
					// Only http and https URLs produce an HttpURLConnection; other schemes such as
					// file: are rejected as invalid URLs.
					if (connection instanceof HttpURLConnection) {
						httpConnection = (HttpURLConnection) connection;
					} else {
						throw new HttpException(
								HttpException.HTTP_URL_INVALID);
					}
	
					httpConnection.setConnectTimeout(3000);
	
					httpConnection.setRequestMethod("GET");
					if(userAgent != null && userAgent.length() > 0){
						httpConnection.setRequestProperty("User-Agent", userAgent);
					}
				} catch (ProtocolException e) {
					throw new HttpException(
							HttpException.HTTP_UNKNOWN_IO_EXCEPTION);
				}

				try {
					// Initiate the connection. Check response code. Open input
					// stream to read data of file.
					UtilLog.d(TAG, "Get and check response code.");
					// getResponseCode sends the request. Any status other than 200 becomes an
					// HttpException holding that status, while IO failures map to
					// HTTP_UNKNOWN_IO_EXCEPTION.
					int responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						UtilLog.d(TAG, "Open InputStream. Url: " + url);
						is = connection.getInputStream();
					} else {
						throw new HttpException(responseCode);
					}
				} catch (IOException e) {
					UtilLog.d(TAG, "IOException caught: " + e.getMessage());
					throw new HttpException(
							HttpException.HTTP_UNKNOWN_IO_EXCEPTION);
				}
			}
		}
		UtilLog.d(TAG, "Returning.");
		return is;

	}

}
