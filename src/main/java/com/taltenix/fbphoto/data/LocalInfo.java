/*
 * Lists the folders under the download storage folder as LocalUser entries. Each entry's picture
 * path points to a user.pic file inside its folder. The entries are sorted by name, then listeners
 * are notified.
 */
package com.taltenix.fbphoto.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalInfo extends LocalFileObject {
	public ArrayList<LocalUser> userList = new ArrayList<LocalUser>();
	
	@Override
	public void requestData() {
		if (!mAllDataReady) {
			// clearData resets mAllDataReady, so it must run before the flag is set to true.
			clearData();
			mAllDataReady = true;
			SearchFileTaskRequest request = new SearchFileTaskRequest(FacebookSettings.getDownloadStorageFolder(), true);
			SearchFileTask searchTask = new SearchFileTask();
				
			searchTask.execute(request);
		}
	}

	@Override
	protected void onSearchFileTaskDone(SearchFileTaskResponse taskResponse) {
		for (String filename : taskResponse.mFileList) {
			LocalUser user = new LocalUser();
			user.name = filename;
			user.profilePicture = FacebookSettings.getDownloadStorageFolder() + user.name + "/" + "user.pic";
			this.userList.add(user);
		}
		
		Collections.sort(this.userList, new Comparator<LocalUser>() {
			@Override
			public int compare(LocalUser f1, LocalUser f2) {
				// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
				return f1.name.compareTo(f2.name);
			}
        });

		notifyDataReady(EVENT_LOCAL_FILE_UPDATE, "");
		
	}

	@Override
	public void clearData() {
		this.userList.clear();
		mAllDataReady = false;
	}

	
}
