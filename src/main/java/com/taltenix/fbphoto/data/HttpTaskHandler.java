/*
 * Process-wide queue that runs HttpTaskRequest objects off the calling thread. With
 * mThreadPoolEnable set, as it is by default, requests go to a ThreadPoolExecutor and can be
 * trimmed from its waiting queue. Otherwise they go to mHttpRequestTaskQeue, which a single worker
 * thread, started on demand, drains one task at a time. Registered listeners are called on
 * mHandler's thread when a MSG_HTTP_REQUEST_DONE message arrives. The constructor creates that
 * Handler, so the first getInstance call must come from a thread that has a Looper.
 */
package com.taltenix.fbphoto.data;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taltenix.fbphoto.util.UtilLog;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpTaskHandler {
	public static interface HttpRequestListener {
		boolean httpRequestDone();
	}

	private static final String TAG = "HttpTaskHandler";
	private static HttpTaskHandler mSingleton = null;
	private long mMaxCapbility = 50;
	private Thread mThread;
	private static int MSG_HTTP_REQUEST_DONE = 1;
	
	private Handler mHandler;

	private BlockingQueue<HttpTaskRequest> mHttpRequestTaskQeue =
		new LinkedBlockingQueue<HttpTaskRequest>();
	private ArrayList<HttpRequestListener> mHttpRequestListener = new ArrayList<HttpRequestListener>();
	private boolean mThreadRunning=false;

	boolean mThreadPoolEnable = true;
	LinkedBlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * The queue is unbounded, so the executor does not grow past its three core threads; extra
	 * tasks wait in mTaskQueue, which removeAllQueueTask trims.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 6, 0,
			TimeUnit.MILLISECONDS, mTaskQueue);
	

	public static HttpTaskHandler getInstance() {
		if (mSingleton==null)
			mSingleton = new HttpTaskHandler();
		return mSingleton;
	}

	private HttpTaskHandler() {
		initDataNotifyHandler();
	}
	
	private void initDataNotifyHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == MSG_HTTP_REQUEST_DONE) {
					if (mHttpRequestListener != null) {
						int len = mHttpRequestListener.size();
						// Walks backwards so that a listener which unregisters itself during its
						// callback does not make the loop skip the next one.
						for (int listIndex=len-1; listIndex>=0; listIndex--) {
							HttpRequestListener listener = mHttpRequestListener.get(listIndex);
							if (listener != null) {
								listener.httpRequestDone();
							}
						}
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	public void clearAllHttpRequestQueue() {
		if (!mThreadPoolEnable) {
			mHttpRequestTaskQeue.clear();
		}
		else {
			removeAllQueueTask(1);
		}
	}

	/**
	 * Drops tasks from the head of the queue, cancelling each, until remainNum are left. For
	 * example, five waiting tasks with remainNum 1 leave only the last one added. Tasks already
	 * running are no longer in the queue and are not touched.
	 */
	private void removeAllQueueTask(int remainNum) {
		try {
			Iterator<Runnable> iter = mTaskQueue.iterator();
			int totalNum = mTaskQueue.size();
			int countNum = 0;
			while (iter.hasNext() && (totalNum-countNum)>remainNum) {
				Runnable task = iter.next();
				if (task instanceof HttpTaskRequest) {
					HttpTaskRequest httpTask = (HttpTaskRequest) task;
					httpTask.cancelRequest();
				}
				iter.remove();
				countNum++;
			}
		} 
		catch (ConcurrentModificationException e) {
		}
		Log.i("DataAgent", "task number: xxxxxxx" + mTaskQueue.size());
	}
	
	public void clearHttpRequestQueue(int remainNum) {
		if (!mThreadPoolEnable) {
			while (mHttpRequestTaskQeue.size() > remainNum) {
				try {
					// Does not wait, since a worker may have taken the last task.
					mHttpRequestTaskQeue.poll(0, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			removeAllQueueTask(remainNum);
		}
	}

	public void addHttpRequestQueue(HttpTaskRequest req) {
		if (!mThreadPoolEnable) {
			if (!mHttpRequestTaskQeue.contains(req)) {
				mHttpRequestTaskQeue.add(req);
				// Starts a new worker when none exists, or when the previous one has exited and
				// cleared its running flag.
				if (mThread == null || !isThreadRunning()) {
					mThread = new Thread(new MyHttpTask());
					setThreadRunningFlag(true);
					mThread.start();
				}
			}
		}
		else {
			Log.i(TAG, "task number: xxxxxxx" + mTaskQueue.size());
			// Skips a request that is already waiting or is mid-run, since HttpTaskRequest.run
			// marks itself as requesting for its whole duration.
			if (!mTaskQueue.contains(req) && !req.isRequesting()) {
				Log.i(TAG, "mTaskQueue.add()---" + mTaskQueue.size());
				executor.execute(req);
			}
		}
	}

	public void registerHttpRequestListener(HttpRequestListener listener) {
		if (listener != null && !mHttpRequestListener.contains(listener)) {
			mHttpRequestListener.add(listener);
		}
	}

	public void unregisterHttpRequestListener(HttpRequestListener listener) {
		if (listener!=null)
			mHttpRequestListener.remove(listener);
	}


	private class MyHttpTask implements Runnable {

		@Override
		public void run() {
			UtilLog.d(TAG, "start http request thread");
			while (!Thread.interrupted()) {
				HttpTaskRequest curTask = null;
				try {
					// Blocks until a task arrives; an interrupt here ends the worker.
					curTask = mHttpRequestTaskQeue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}

				UtilLog.d(TAG, "poll a http request from queue");

				if (curTask != null) {
					curTask.run();
				}
				try {
					// An interrupt during this pause is caught, and catching it clears the
					// thread's interrupt status, so the loop keeps going.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();

				}

				Thread.yield();
			}
			// Clearing the flag lets the next addHttpRequestQueue call start a fresh worker.
			setThreadRunningFlag(false);

			UtilLog.d(TAG, "thread was interrupted");
		}
	}
	
	/**
	 * Synchronized so that a flag written by the worker thread is seen by the thread adding
	 * requests.
	 */
	private synchronized boolean isThreadRunning() {
		return mThreadRunning;
	}
	
	private synchronized void setThreadRunningFlag(boolean val) {
		mThreadRunning = val;
	}
}
