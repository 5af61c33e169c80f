/*
 * Lists the album folders found under a user's download folder and lays them out as a grid of one
 * title row per album followed by its photos in rows of colCount cells. requestData starts an
 * asynchronous file search, onSearchFileTaskDone fills albumList from its result and notifies
 * listeners, and the three index methods walk albumList with the same row arithmetic, so they must
 * change together.
 */
package com.taltenix.fbphoto.data;

import java.util.ArrayList;

public class LocalUser extends LocalFileObject {

	public ArrayList<LocalAlbum> albumList = new ArrayList<LocalAlbum>();
	public String profilePicture = "";

	@Override
	public void requestData() {
		// The flag is set before the search starts, so repeated calls start no second search; with
		// an empty name it is still set and no notification follows.
		if (this.mAllDataReady == false) {
			clearData();
			this.mAllDataReady = true;
			if (name != null && name.length() > 0) {
				String filePath = FacebookSettings.getDownloadStorageFolder() + name;
				SearchFileTaskRequest searchFileTaskRequest = new SearchFileTaskRequest(filePath, true);
				SearchFileTask searchFileTask = new SearchFileTask();
				searchFileTask.execute(searchFileTaskRequest);
			}
		}
	}

	@Override
	protected void onSearchFileTaskDone(SearchFileTaskResponse result) {
		// Each name returned by the search becomes one album; their photo lists are not filled
		// here.
		for (String albumName : result.mFileList) {
			LocalAlbum localAlbum = new LocalAlbum();
			localAlbum.userName = this.name;
			localAlbum.name = albumName;
			albumList.add(localAlbum);
		}
		notifyDataReady(EVENT_LOCAL_FILE_UPDATE, "");
	}

	@Override
	public void clearData() {
		albumList.clear();
	}

	public Object getItemByIndex(int indexRow, int indexCol, int colCount) {
		if (colCount <= 0 || indexCol >= colCount) {
			return null;
		}
		// User -> Album
		int currentRow = 0;
		for (LocalAlbum localAlbum : this.albumList) {
			// Album title row
			if (indexRow == currentRow) {
				// Only the first cell of a title row holds the album; the other cells of that row
				// are empty.
				if (indexCol == 0) {
					return localAlbum;
				}
				return null;
			} else {
				currentRow++;
			}
			int albumRowCount = 0;
			// Rows per album are the photo count divided by colCount, rounded up: with colCount 3,
			// 4 photos take 2 rows and 0 photos take none.
			if (localAlbum.photoList.size() % colCount == 0) {
				albumRowCount += localAlbum.photoList.size() / colCount;
			} else {
				albumRowCount += localAlbum.photoList.size() / colCount + 1;
			}

			// Album -> Photo
			if (indexRow < currentRow + albumRowCount) {
				if (localAlbum.photoList.size() != 0) {

					int indexPhoto = indexRow - currentRow;
					// With colCount 3 and albums of 4 and 0 photos the rows are 0 title, 1 photos
					// 0-2, 2 photo 3, 3 second title; row 2, column 0 gives (2-1)*3+0 = 3, while
					// column 1 gives 4, past the end, so null is returned.
					indexPhoto = indexPhoto * colCount + indexCol;
					if (indexPhoto < localAlbum.photoList.size()) {
						return localAlbum.photoList.get(indexPhoto);
					}
					break;
				}
			}
			currentRow += albumRowCount;
		}
		return null;
	}

	public int getAlbumIndexByRow(int indexRow, int colCount) {
		if (colCount <= 0) {
			return -1;
		}
		// User -> Album
		int albumIndex = -1;
		int currentRow = 0;
		for (LocalAlbum localAlbum : this.albumList) {
			albumIndex++;
			if (indexRow == currentRow) {
				return albumIndex;
			} else {
				currentRow++;
			}

			int albumRowCount = 0;
			if (localAlbum.photoList.size() % colCount == 0) {
				albumRowCount += localAlbum.photoList.size() / colCount;
			} else {
				albumRowCount += localAlbum.photoList.size() / colCount + 1;
			}

			if (indexRow < currentRow + albumRowCount) {
				return albumIndex;
			}

			currentRow += albumRowCount;
		}
		// A row past the last album gives the last album's index, and -1 when albumList is empty.
		return albumIndex;
	}

	public int getRowCount(int colCount) {
		int rowCount = 0;
		if (colCount <= 0) {
			return rowCount;
		}

		for (LocalAlbum localAlbum : this.albumList) {
			rowCount++; // Album Title

			if (localAlbum.photoList.size() % colCount == 0) {
				rowCount += localAlbum.photoList.size() / colCount;
			} else {
				rowCount += localAlbum.photoList.size() / colCount + 1;
			}

		}
		return rowCount;
	}
}
