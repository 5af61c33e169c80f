package com.taltenix.fbphoto.sdk;

import android.os.Bundle;

import java.io.IOException;

/**
 * Graph API client: sends a request with the session's access token and returns the answer's body.
 */
public class Facebook {
	static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private String mAccessToken;

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mAccessToken.length() > 0;
	}

	/**
	 * graphPath is relative to the Graph server, or a full URL.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		// The caller's bundle is changed in place.
		if (params == null)
			params = new Bundle();
		// The format is always added; the token is added only while the session holds one.
		params.putString("format", "json");
		if (isSessionValid())
			params.putString("access_token", mAccessToken);
		// A path starting with "http" is used as is.
		String url = graphPath.startsWith("http") ? graphPath : GRAPH_BASE_URL + graphPath;
		return Util.openUrl(url, httpMethod, params);
	}
}
