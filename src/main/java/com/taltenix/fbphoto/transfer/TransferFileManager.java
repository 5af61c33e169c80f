/*
 * Queues sets of photo downloads or file uploads and runs them one set at a time on a single
 * background thread, reporting each step to registered listeners through a Handler. Every set ever
 * added is kept in a record list that is saved per user through TransferUtil and reloaded when the
 * manager is created. If a saved set was still mid-transfer, the manager starts paused until
 * resumeTransfer re-queues it. Adding a set starts the worker thread when none is running. The
 * worker takes sets from a blocking queue, transfers each unfinished item, marks the results and
 * saves the record after each set. Pausing clears the queue and sets a flag that the worker checks
 * between items.
 */
package com.taltenix.fbphoto.transfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.transfer.CustomMultipartEntity.ProgressListener;
import com.taltenix.fbphoto.transfer.TransferFbObjectSet.TransferSingleObject;
import com.taltenix.fbphoto.util.AppUtil;
import com.taltenix.fbphoto.util.HttpUtil;
import com.taltenix.fbphoto.util.HttpUtil.HttpException;
import com.taltenix.fbphoto.util.UtilLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TransferFileManager {
	
	/**
	 * Codes sent as Message.what and passed as the action to listeners: the FBOBJECT codes cover a
	 * whole set, the PHOTO codes cover single items, and PROGRESS carries an upload percentage.
	 */
	public final static int MSG_DOWNLOADING_PHOTO_DONE = 1;
	public final static int MSG_DOWNLOADING_FBOBJECT_DONE = 2;
	public final static int MSG_DOWNLOADING_PHOTO_ERROR = 3;
	public final static int MSG_DOWNLOADING_PHOTO_START = 4;
	public final static int MSG_DOWNLOADING_FBOBJECT_START = 5;
	public final static int MSG_DOWNLOADING_PROGRESS = 6;
	
	private static String TAG = "TransferFileManager";
	private static TransferFileManager singleton;
	private ArrayList<TransferingListener> mTransferingListener = new ArrayList<TransferingListener>();
	private Handler mHandler;
	private Thread mThread;
	private boolean mThreadRunning;
	private boolean mIsPause;
	private TransferFbObjectSet mCurrentTransferFbObject;
	
	public long mMaxCapbility = 200L;
	/**
	 * Holds only the sets still waiting for the worker; mTransferRecord holds every set, finished
	 * ones included, and is the list that gets saved.
	 */
	private BlockingQueue<TransferFbObjectSet> mTransferingQueue = new LinkedBlockingQueue<TransferFbObjectSet>();
	private ArrayList<TransferFbObjectSet> mTransferRecord;
	
	/**
	 * Called on the Handler's thread for every message; the handler ignores the returned value.
	 */
	public static interface TransferingListener {
		public boolean transferingPhotoEvent(int action, String id, String photoUrl, int percent);
	}
	
	/**
	 * The first call creates the manager, which reads the saved record and builds a Handler bound
	 * to the calling thread's Looper, so that call has to come from a thread that has a Looper.
	 */
	public static TransferFileManager getManager() {
		if (singleton == null) 
			singleton = new TransferFileManager();
		return singleton;
	}
	
	private TransferFileManager () {
		// The record file is keyed by DataCenter's mMyInfo.id, so the user info must already be
		// loaded before the first getManager call.
		readTransferRecord();
		// Posts from the worker thread arrive here on the creating thread, so listeners are never
		// called from the worker.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {          
				if (mTransferingListener != null) {
					Bundle bundle = msg.getData();
					String id = bundle.getString("id");
					String urlPhoto = bundle.getString("url");
					int progress = bundle.getInt("progress");
					int index = mTransferingListener.size();
					// Walking from the last index down means a listener that unregisters itself
					// during its callback does not shift the listeners still to be called.
					for (int i=index-1; i>=0; i--) {
						TransferingListener listener = mTransferingListener.get(i);
						if (listener != null) {
							listener.transferingPhotoEvent(msg.what, id, urlPhoto, progress);
						}
					}
				}
				super.handleMessage(msg);
			}
		};
		mThreadRunning = false;
	}
	
	/**
	 * The record list is saved on the worker thread and changed on the UI thread, so both hold
	 * this manager's lock.
	 */
	public synchronized void saveTransferRecord() {
		TransferUtil.saveTransferRecord(DataCenter.getInstance().mMyInfo.id,mTransferRecord);
	}

	@SuppressWarnings("unchecked")
	public void readTransferRecord() {
		// Null comes back when the file is missing or cannot be read, and is replaced with an
		// empty list. A set saved as TRANSFERING means the earlier session stopped part-way, so
		// the manager starts paused.
		mTransferRecord = (ArrayList<TransferFbObjectSet>)TransferUtil.readTranferRecord(DataCenter.getInstance().mMyInfo.id);
		if (mTransferRecord == null) {
			mTransferRecord = new ArrayList<TransferFbObjectSet>();
		} 
		for (TransferFbObjectSet fbObject : mTransferRecord) {
			if (fbObject.transferStatus == TransferFbObjectSet.TRANSFER_STATUS_TRANSFERING) {
				mIsPause = true;
				break;
			}
		}
		
	}
	
	private boolean isPhotoDownloaded(String urlPhoto, String savePath) {
		File file = new File(savePath);
		return file.exists();
	}
	
	private boolean downloadPhoto(String urlPhoto, String savePath) {
		boolean retValue = true;
		// A null URL or path counts as success, so the caller marks the item as done.
		if (urlPhoto == null || savePath == null)
			return retValue;
		// An existing file at savePath is taken as already downloaded and no network request is
		// made.
		if (isPhotoDownloaded(urlPhoto, savePath)) 
			return retValue;
		
		InputStream is = null;
		try {
			is = HttpUtil.getHttpUrl(urlPhoto,"");
		} catch (HttpException e) {
			e.printStackTrace();
			return false;
		}
		try {
			AppUtil.saveInputStream(is, savePath);
		}catch (Exception e) {
			e.printStackTrace();
			retValue = false;
		}
		return retValue;
	}
	
	private boolean uploadFile(TransferSingleObject object) {
		boolean retValue = true;
		if (object == null)
			return false;
		
		// For uploads photoUrl is a local file path; its length is the denominator for progress.
		// If the file is missing, the length is 0 and the reported progress stays 0.
		final File file = new File(object.photoUrl);
		final long fileSize = file.length();
		try {
			TransferUtil.uploadFileToFacebook(FacebookSettings.getInstance().getAuthToken(), 
					object.additionalMessage, object.fileSavePath, object.isVideo, object.photoUrl,
					new ProgressListener() {
				@Override
				public void transferred(long num) {
					int progress = 0;
					if (fileSize > 0)
						progress = (int) (100*num/fileSize);
					sendTransferMessage(MSG_DOWNLOADING_PROGRESS, 
							mCurrentTransferFbObject.id, mCurrentTransferFbObject.getDisplayPicture(), 0, progress);
				}
			});
			// On success, mMyInfo flags either the video album or the target album (carried in
			// fileSavePath) as dirty.
			if (object.isVideo)
				DataCenter.getInstance().mMyInfo.setVideoAlbumDirty();
			else
				DataCenter.getInstance().mMyInfo.setAlbumDirty(object.fileSavePath);
		} catch (HttpException e) {
			e.printStackTrace();
			retValue = false;
		}
		return retValue;
	}
    
    public void clearAllTransferingQueue() {
    	// Drops only the waiting sets: the set the worker already took keeps running, and the
    	// records are untouched.
    	mTransferingQueue.clear();
    }
    
    public synchronized void addFbObjectToTransferQueue(TransferFbObjectSet object) {
    	// Runs under the manager's lock, so changes to the record and the save cannot interleave
    	// with saveTransferRecord called from the worker. Duplicates are judged by contains().
    	if (!mTransferRecord.contains(object)) {
    		mTransferRecord.add(object);
    		saveTransferRecord();
    	}
    	
    	if (!mTransferingQueue.contains(object)) {
        	mTransferingQueue.add(object);
        	 
        	// The running flag is set before start() while the lock is held, so a second call
        	// right after sees the thread as running and does not start another one.
        	if (mThread == null || !isThreadRunning()) {
        		mThread = new Thread(new TransferTask());
        		setThreadRunningFlag(true);
            	mThread.start();
        	}
        }
    }
    
    public synchronized void removeFbObjectFromTransferQueue(String id) {
    	for (TransferFbObjectSet fbObject : mTransferRecord) {
    		if (fbObject.id.equals(id)) {
    			// Breaking right after the removal keeps the for-each loop from continuing over
    			// the changed list. A set the worker has already taken is no longer in the queue,
    			// so it keeps transferring.
    			mTransferRecord.remove(fbObject);
    			saveTransferRecord();
    			mTransferingQueue.remove(fbObject);
    			break;
    		}
    	}

    }
    
    public synchronized void clearAllCompletedFbObject() {
    	// Walking backwards by index means a removal does not skip the element that follows it.
    	for (int i = mTransferRecord.size() - 1; i >=0 ; i--) {
    		TransferFbObjectSet fbObject = mTransferRecord.get(i);
    		if (fbObject.transferStatus == TransferFbObjectSet.TRANSFER_STATUS_COMPLETE)
    			mTransferRecord.remove(fbObject);
    	}
    	saveTransferRecord();
    }
    
    public List<TransferFbObjectSet> getTransferRecordList() {
    	// Returns the live list that the worker and the synchronized methods change, not a copy.
    	return mTransferRecord ;
    }
    
    public TransferFbObjectSet getCurrentTransferFbObject() {
    	return mCurrentTransferFbObject; 
    }
    
    //pause transfering: the queue is cleared, the transfer records are kept
    public void pauseTransfer() {
    	// The worker checks mIsPause before each item, so the item in progress finishes and the
    	// set's remaining items are skipped.
    	mTransferingQueue.clear();
    	mIsPause = true;
    }
    
    public boolean isPause() {
    	return mIsPause;
    }
    
    public void resumeTransfer() {
    	// The flag is cleared before re-queuing so the worker processes the items again. Each
    	// record not marked complete goes back through addFbObjectToTransferQueue, which starts
    	// the thread if needed and skips sets already queued.
    	mIsPause = false;
    	for (TransferFbObjectSet fbObjectSet : mTransferRecord) {
    		if (fbObjectSet.transferStatus != TransferFbObjectSet.TRANSFER_STATUS_COMPLETE)
    			addFbObjectToTransferQueue(fbObjectSet);
    	}
    }
    
    public void registerTransferingListener(TransferingListener listener) {
		if (listener == null) 
			return;
		if (!mTransferingListener.contains(listener)) 
			mTransferingListener.add(listener);
	}
	
	public void unregisterTransferingListener(TransferingListener listener) {
		if (listener != null)  
			mTransferingListener.remove(listener);
	}
	
	public void unregisterAllTransferingListener() {
		mTransferingListener.clear();
	}
	
	/**
	 * Both accessors use the manager's lock, the same lock addFbObjectToTransferQueue holds. This
	 * means the worker clearing the flag on exit cannot slip between that method's check and its
	 * thread start.
	 */
	private synchronized boolean isThreadRunning() {
		return mThreadRunning;
	}
	
	private synchronized void setThreadRunningFlag(boolean isRunning) {
		mThreadRunning = isRunning;
	}
	
	private class TransferTask implements Runnable{
		@Override
		public void run() {
			UtilLog.d(TAG, "start transfering thread");
			// The loop ends only when the thread is interrupted; while idle, the thread waits in
			// take() rather than exiting.
			while (!Thread.interrupted()) {
				try {
					mCurrentTransferFbObject = mTransferingQueue.take();
					
				} catch (InterruptedException e1) {
					UtilLog.d(TAG, "no transfering queue, exit thread");
					e1.printStackTrace();
					break;
				}
				UtilLog.d(TAG, "poll a fbObject from queue");
				
				if (mCurrentTransferFbObject != null) {
					mCurrentTransferFbObject.setTransferStatus(TransferFbObjectSet.TRANSFER_STATUS_TRANSFERING);
					sendTransferMessage(MSG_DOWNLOADING_FBOBJECT_START, mCurrentTransferFbObject.id,
							mCurrentTransferFbObject.getDisplayPicture(),200,0);
					UtilLog.d(TAG, "transfering fbObject"+ mCurrentTransferFbObject.id );
					String id = mCurrentTransferFbObject.id;
					int count = mCurrentTransferFbObject.size();
					TransferSingleObject header = mCurrentTransferFbObject.getHeader();
					// The header, which is the album owner's profile picture for album sets, is
					// downloaded before the items and marked by its URL.
					if (header != null) {
						if (downloadPhoto(header.photoUrl, header.fileSavePath))
							mCurrentTransferFbObject.markTransfer(header.photoUrl, true, true);
					}
					for (int i=0; i<count ;i++) {
						 
						TransferSingleObject object = mCurrentTransferFbObject.getSingleObject(i);
						// Items already complete are skipped, so a resumed set only retries the
						// ones not yet finished.
						if (!mIsPause && object != null && object.transferStatus != TransferFbObjectSet.TRANSFER_STATUS_COMPLETE) {
							boolean retValue;
							object.setTransferStatus(TransferFbObjectSet.TRANSFER_STATUS_TRANSFERING);
							// A positive sleepTime makes sendTransferMessage sleep for 200 ms
							// after posting.
							sendTransferMessage(MSG_DOWNLOADING_PHOTO_START, object.fbObjectId,
									object.photoUrl_small,200,0);
							if (!mCurrentTransferFbObject.isUpload)
								retValue= downloadPhoto(object.photoUrl, object.fileSavePath);
							else
								retValue = uploadFile(object);
							if (retValue) {
								UtilLog.d(TAG, "transfer successulflly");
								mCurrentTransferFbObject.markTransfer(i, true, true);
								sendTransferMessage(MSG_DOWNLOADING_PHOTO_DONE, object.fbObjectId,
										object.photoUrl,200,0);
							} else {
								mCurrentTransferFbObject.markTransfer(i, true, false);
								sendTransferMessage(MSG_DOWNLOADING_PHOTO_ERROR, object.fbObjectId,
										object.photoUrl,200,0);
								UtilLog.d(TAG, "transfer failed");
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// When paused, the set keeps the TRANSFERING status set above, so the next
					// readTransferRecord starts paused; the DONE message is still sent.
					if (!mIsPause)
						mCurrentTransferFbObject.setTransferStatus(TransferFbObjectSet.TRANSFER_STATUS_COMPLETE);
					sendTransferMessage(MSG_DOWNLOADING_FBOBJECT_DONE, 
							mCurrentTransferFbObject.id, mCurrentTransferFbObject.getDisplayPicture(), 0, 0 );
					// The notification goes out only when no set is waiting after this one.
					if (mTransferingQueue.size() == 0) {
						mCurrentTransferFbObject = null;
						TransferUtil.sendNotification("Upload/download complete");
					}
					// Saved after every set so that item statuses survive a restart.
					saveTransferRecord();
					UtilLog.d(TAG, "transfer fbObject done" + id);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Thread.yield();
			}//while
			// Clearing the flag here lets the next addFbObjectToTransferQueue start a fresh
			// thread.
			mCurrentTransferFbObject = null;
			setThreadRunningFlag(false);
			UtilLog.d(TAG, "thread was interrupted");
		}
	}
    
	/**
	 * The bundle keys match those read in the handler, and the message is posted with a 20 ms
	 * delay. sleepTime only switches the pause on or off: 200 gives a 200 ms sleep, while 0 (used
	 * for progress) gives none, so upload callbacks are not slowed.
	 */
	void sendTransferMessage(int msgWhat, String id, String url, int sleepTime,int progress) {
		Message msg = new Message();
		Bundle bundle = msg.getData();
		msg.what = msgWhat;
		bundle.putString("url", url);
		bundle.putString("id", id);
		bundle.putInt("progress", progress);
		msg.setData(bundle);
		mHandler.sendMessageDelayed(msg, 20);
		if (sleepTime > 0) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
