/*
 * Helpers for the Graph client: encodeUrl and decodeUrl convert between a Bundle and a
 * form-encoded string, parseUrl reads both parts of a redirect URL, and openUrl sends a request
 * and returns the body as text. parseJson turns that text into an object and raises FacebookError
 * when the answer carries an error.
 */
package com.taltenix.fbphoto.sdk;

import android.os.Bundle;

import com.taltenix.fbphoto.util.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * Values are turned into text with String.valueOf; for example, {limit: "200", format: "json"}
	 * becomes "limit=200&format=json", in the order of the key set.
	 */
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null)
			return "";
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : parameters.keySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s == null)
			return params;
		try {
			for (String pair : s.split("&")) {
				// Pairs without '=' or with an empty key are dropped; for example, "a=1&b&=2"
				// yields only {a: "1"}.
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	/**
	 * Reads the query and the fragment of a redirect such as fbconnect://success#access_token=...
	 */
	public static Bundle parseUrl(String url) {
		int fragment = url.indexOf('#');
		int query = url.indexOf('?');
		Bundle values = new Bundle();
		// The query part ends at '#' when the fragment follows it; fragment values are added
		// later, so they win over query values with the same name.
		if (query >= 0)
			values.putAll(decodeUrl(url.substring(query + 1, fragment > query ? fragment : url.length())));
		if (fragment >= 0)
			values.putAll(decodeUrl(url.substring(fragment + 1)));
		return values;
	}

	/**
	 * GET sends the parameters in the query, POST as a form body; an error answer's body is
	 * returned like any other.
	 */
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		boolean post = "POST".equals(method);
		// With GET the parameters go into the URL; with POST they are written as the body below.
		if (!post && params != null && !params.isEmpty())
			url = url + "?" + encodeUrl(params);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(post ? "POST" : "GET");
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(encodeUrl(params).getBytes("UTF-8"));
			os.close();
		}
		// For status codes of 400 and above the error stream is read, so the error JSON still
		// reaches parseJson.
		InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		return AppUtil.read(is);
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// An "error" object in the answer is raised as FacebookError carrying its message.
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		return json;
	}
}
