/*
 * Describes one Facebook photo or video and maps it to its file under the download folder as
 * user/album/file; the existence check and the delete both use that mapped path.
 */
package com.taltenix.fbphoto.data;

import com.taltenix.fbphoto.util.AppUtil;

import java.io.File;

public class Photo {
	public String userName;
	public String userId;
	public String albumName;
	public String albumId;
	public String id;
	public long mediaStoreId;
	public String photoUrl_Large;
	public String photoUrl_Small;
	public String photoUrl_Tiny;
	public String caption;
	public boolean isSelected;

	public boolean isVideo;
	public long fileSize;
	public long videoDuration;

	public Photo(String userName, String userId, String albumName, String albumId) {
		this.userName = userName;
		this.userId = userId;
		this.albumName = albumName;
		this.albumId = albumId;
		this.isVideo = false;
	}
	public String getMapPathonSdCard() {
		String filePath;
		if (this.isVideo) {
			// Videos pass an empty second argument and cut the name at a "?" found past position
			// 1; photos pass ".jpg" instead.
			String namePrefix = AppUtil.getFileName(this.photoUrl_Large, "");
			int index = namePrefix.indexOf("?");
			if (index > 1) {
				namePrefix = namePrefix.substring(0, index);
			}
			filePath = FacebookSettings.getDownloadStorageFolder() + toPathSegment(this.userName) + "/"
					+ toPathSegment(this.albumName) + "/" + toPathSegment(namePrefix);
		} else {
			filePath = FacebookSettings.getDownloadStorageFolder() + toPathSegment(this.userName) + "/"
					+ toPathSegment(this.albumName) + "/"
					+ toPathSegment(AppUtil.getFileName(this.photoUrl_Large, ".jpg"));
		}
		return filePath;
	}
	/**
	 * Slashes and the platform separator become "_", and "." or ".." become "_" or "__", so each
	 * name stays one path level; null is returned as is and joins the path as "null".
	 */
	private static String toPathSegment(String name) {
		if (name == null) {
			return name;
		}
		String segment = name.replace('/', '_').replace(File.separatorChar, '_');
		if (segment.equals(".") || segment.equals("..")) {
			segment = segment.replace('.', '_');
		}
		return segment;
	}
	public boolean isPhotoExistOnSDCard() {
		String path = getMapPathonSdCard();
		File file = new File(path);
		return file.exists();
	}
	public boolean deletePhoto(){
		String path = getMapPathonSdCard();
		File file = new File(path);
		// File.delete returns false when the file is missing or cannot be removed.
		return file.delete();
	}
}
