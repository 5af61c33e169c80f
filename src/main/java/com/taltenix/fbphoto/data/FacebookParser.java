/*
 * Stateless JSON readers for Graph API answers. Most of them read the answer's "data" array into a
 * temporary list and replace or update the target list only after every entry has parsed. The
 * video reader instead merges into the album as it goes, skipping ids the album already holds, and
 * the cover reader walks a batch answer to fill in cover URLs.
 */
package com.taltenix.fbphoto.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Graph API answers into the data objects; each parser returns false on a missing or
 * malformed answer and leaves the target as it was.
 */
public class FacebookParser {

	/**
	 * A null answer is turned into a JSONException, so each caller's single catch also covers "no
	 * answer"; getJSONArray throws when "data" is absent.
	 */
	private static JSONArray parseData(String result) throws JSONException {
		if (result == null)
			throw new JSONException("no answer");
		return new JSONObject(result).getJSONArray("data");
	}

	private static Photo parsePhoto(JSONObject obj, String userName, String userId, String albumName, String albumId) {
		Photo photo = new Photo(userName, userId, albumName, albumId);
		// optString gives "" for a missing id or URL, while the caption stays null when "name" is
		// absent because null is passed as the fallback.
		photo.id = obj.optString("id");
		photo.photoUrl_Large = obj.optString("source");
		photo.photoUrl_Small = obj.optString("picture");
		// The tiny URL reuses the small one.
		photo.photoUrl_Tiny = photo.photoUrl_Small;
		photo.caption = obj.optString("name", null);
		return photo;
	}

	/**
	 * Replaces the list, sorted by name ignoring case, which the friend search relies on.
	 */
	public static boolean parseFriendsList(String result, List<Friend> friendList) {
		try {
			JSONArray data = parseData(result);
			ArrayList<Friend> friends = new ArrayList<Friend>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				// getString throws for an entry without an id, which fails the whole parse while
				// friendList is still untouched.
				Friend friend = new Friend(obj.getString("id"));
				friend.name = obj.optString("name");
				friends.add(friend);
			}
			// Missing names were read as "", so the comparator never meets a null name from this
			// parse.
			Collections.sort(friends, new Comparator<Friend>() {
				@Override
				public int compare(Friend a, Friend b) {
					return a.name.compareToIgnoreCase(b.name);
				}
			});
			// The list is replaced only after every entry has parsed.
			friendList.clear();
			friendList.addAll(friends);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Replaces the photo albums of the list; a video album already in it stays.
	 */
	public static boolean parseAlbumList(String result, List<Album> albumList, String userId, String userName) {
		try {
			JSONArray data = parseData(result);
			ArrayList<Album> albums = new ArrayList<Album>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				Album album = new Album(userId, userName);
				album.id = obj.getString("id");
				album.name = obj.optString("name");
				album.count = obj.optInt("count");
				album.coverPhotoId = obj.optString("cover_photo", null);
				albums.add(album);
			}
			// The loop runs backward so that removals do not shift entries not yet visited; for
			// example, [photoA, video, photoB] loses index 2 and then index 0, leaving [video],
			// and the new albums are appended after it.
			for (int i = albumList.size() - 1; i >= 0; i--) {
				if (!albumList.get(i).isVideoAlbum)
					albumList.remove(i);
			}
			albumList.addAll(albums);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Adds the answer's videos to the video album, skipping the ids it already holds.
	 */
	public static boolean parseVideoAlbum(String result, List<Album> albumList, String userId, String userName, Album videoAlbum) {
		try {
			JSONArray data = parseData(result);
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				String id = obj.getString("id");
				boolean held = false;
				// A linear scan by id merges the tagged and uploaded answers into one list, so a
				// video present in both appears once.
				for (Photo p : videoAlbum.photoList) {
					if (id.equals(p.id))
						held = true;
				}
				if (!held) {
					Photo video = parsePhoto(obj, userName, userId, videoAlbum.name, videoAlbum.id);
					video.isVideo = true;
					// A video with no name takes its description as the caption.
					if (video.caption == null)
						video.caption = obj.optString("description", null);
					videoAlbum.photoList.add(video);
				}
			}
			// The count follows the merged list size, not any total the server reports.
			videoAlbum.count = videoAlbum.photoList.size();
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Reads a batch answer: each entry's body is a photo whose id is some album's cover photo.
	 */
	public static boolean parseAlbumCover(String result, List<Album> albumList, String userId, String userName) {
		// Checked here because this answer is a bare array, not wrapped in "data".
		if (result == null)
			return false;
		try {
			JSONArray answers = new JSONArray(result);
			for (int i = 0; i < answers.length(); i++) {
				JSONObject answer = answers.optJSONObject(i);
				// Entries that are not objects or whose code is not 200 are skipped; optInt gives
				// 0 when "code" is missing.
				if (answer == null || answer.optInt("code") != 200)
					continue;
				// The body is itself a JSON string inside the entry, so it is parsed a second
				// time.
				JSONObject body = new JSONObject(answer.getString("body"));
				String id = body.optString("id");
				for (Album album : albumList) {
					// Every album whose cover id matches receives the URL, so one cover can serve
					// several albums.
					if (id.equals(album.coverPhotoId))
						album.coverPhotoUrl = body.optString("picture");
				}
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Replaces the album's photos with the answer's, each tagged with the album's owner, name and
	 * id.
	 */
	public static boolean parsePhotoList(String result, Album album) {
		try {
			JSONArray data = parseData(result);
			ArrayList<Photo> photos = new ArrayList<Photo>();
			for (int i = 0; i < data.length(); i++) {
				photos.add(parsePhoto(data.getJSONObject(i), album.userName, album.userId, album.name, album.id));
			}
			album.photoList.clear();
			album.photoList.addAll(photos);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
