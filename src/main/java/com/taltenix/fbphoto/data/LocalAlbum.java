/*
 * Lists the image and video files of one album folder on local storage and turns each into a Photo
 * whose URLs and id are the file's path. requestData starts a background folder scan through
 * LocalFileObject. onSearchFileTaskDone receives the file paths and notifies listeners.
 */
package com.taltenix.fbphoto.data;

import java.util.ArrayList;

public class LocalAlbum extends LocalFileObject {
	public String albumPath;
	public String userName;
	public String coverPhotoUrl;
	public ArrayList<Photo> photoList = new ArrayList<Photo>();

	@Override
	public void requestData() {
		if (!mAllDataReady) {
			clearData();
			// Set before the scan finishes, so repeated calls do not start a second scan. If
			// neither albumPath nor name is set, no scan runs and no listener is notified.
			mAllDataReady = true;
			
			SearchFileTaskRequest request = null;
			SearchFileTask searchTask = null;

			if (albumPath!=null && albumPath.length()!=0) {
				request = new SearchFileTaskRequest(albumPath, false);
				searchTask = new SearchFileTask();
				searchTask.execute(request);
			}
			else if (name!=null && name.length()>0) {
				// Without albumPath, the folder is derived: userName "user1" and name "trip" give
				// the download folder followed by "user1/trip".
				request = new SearchFileTaskRequest(
						FacebookSettings.getDownloadStorageFolder() + userName + "/" + name, false);
				searchTask = new SearchFileTask();
				searchTask.execute(request);
			}
		}
	}

	@Override
	protected void onSearchFileTaskDone(SearchFileTaskResponse taskResponse) {
		for (String filename : taskResponse.mFileList) {
			// Matches only all-lower-case or all-upper-case extensions, so a file ending in ".Jpg"
			// is not added.
			if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".JPG") || filename.endsWith(".JPEG") 
					|| filename.endsWith(".png") || filename.endsWith(".PNG") 
					|| filename.endsWith(".mp4") || filename.endsWith(".MP4")
					|| filename.endsWith(".3gp") || filename.endsWith(".3GP")) 
			{
				Photo photo = new Photo(this.userName, "", this.name, "");
				photo.photoUrl_Large = filename;
				photo.photoUrl_Tiny = filename;
				photo.photoUrl_Small = filename;
				photo.id = filename;
				this.photoList.add(photo);
			}
		}

		notifyDataReady(EVENT_LOCAL_FILE_UPDATE, "");
		
	}

	@Override
	public void clearData() {
		this.photoList.clear();
	}

	
}
