/*
 * Base class for data read from local storage. Subclasses start a SearchFileTask, which lists a
 * folder on a background thread and posts the result to onSearchFileTaskDone on mHandler's thread.
 * There the subclass fills its lists and calls notifyDataReady. mAllDataReady marks that a load
 * has been started, and setDataDirty clears it so that the next requestData reloads.
 */
package com.taltenix.fbphoto.data;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class LocalFileObject implements Serializable {

	/**
	 * Created when the class is loaded, so it posts to the Looper of the thread that first uses
	 * the class.
	 */
	public static Handler mHandler = new Handler();

	boolean mAllDataReady;
	public String name;

	public static int EVENT_LOCAL_FILE_UPDATE= 1;
	ArrayList<LocalFileObjectListener> mListeners = new ArrayList<LocalFileObjectListener>();
	
	public void setListener(LocalFileObjectListener l) {
		if (l!=null && !mListeners.contains(l)) {
			mListeners.add(l);
		}
	}
	public void unregisterListener(LocalFileObjectListener l) {
		if (l!=null) {
			mListeners.remove(l);
		}
	}

	public boolean isAllDataReady() {
		return mAllDataReady;
	}

	protected void notifyDataReady(int updateEvent, String param) {
		for (LocalFileObjectListener listener: mListeners) {
			listener.onDataReady(updateEvent, param);
		}

		// Once the object is marked ready, listeners are removed after this notice, so callers
		// must register again before another requestData.
		if (mAllDataReady) {
			mListeners.clear();
		}
	}
	
	public void setDataDirty() {
		mAllDataReady = false;
	}

	public abstract void requestData();
	public abstract void clearData();

	protected void onSearchFileTaskDone(SearchFileTaskResponse o) {}

	protected static class SearchFileTaskRequest {
		public String graphPath;
		public boolean requestFolder;

		public SearchFileTaskRequest(String graphPath, boolean requestFolder) {
			this.graphPath = graphPath;
			this.requestFolder = requestFolder;
		}
	}

	protected static class SearchFileTaskResponse {
		public ArrayList<String> mFileList = new ArrayList<String>();
		public Object mObject;

		public SearchFileTaskResponse() {}

		// Folders are collected by name, files by full path
		public void parserSearchResult(File[] files, boolean matchFolder) {
			// listFiles gives null when the path is not a readable folder; the list then stays
			// empty and listeners are still notified.
			if (files!=null) {
				for (int i=0; i<files.length; i++) {
					File f = files[i];
					if (matchFolder) {
						if (f.isDirectory()) {
							mFileList .add(f.getName());
						}
					}
					else if (f.isFile()) {
						mFileList.add(f.getPath());
					}
				}
			}
		}
	}

	protected class SearchFileTask extends AsyncTask<SearchFileTaskRequest, Void, Void> {

		@Override
		protected Void doInBackground(SearchFileTaskRequest... params) {
			for (SearchFileTaskRequest request : params ) {
				File f = new File(request.graphPath);
				File[] files = f.listFiles();

				final SearchFileTaskResponse taskResponse = new SearchFileTaskResponse();
				taskResponse.parserSearchResult(files, request.requestFolder);
				
				// Posting hands the result back to mHandler's thread, so subclasses update their
				// lists and call listeners there rather than on the background thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						LocalFileObject.this.onSearchFileTaskDone(taskResponse);
					}
					
				});
			}
			
			return null;
		}
		
	}
	
	/** 
	 *  Handle local file data operation result 
	 * */
	public interface LocalFileObjectListener {
		boolean onDataReady(int updateEvent, String param);
	}
}
