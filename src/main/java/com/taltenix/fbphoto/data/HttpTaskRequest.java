/*
 * Base class for a request made of numbered steps, each one Facebook Graph call. run walks the
 * steps in order and asks the subclass for each step's HttpRequestParam. It skips steps already
 * marked ready, sends the rest through the shared Facebook client and hands each reply to
 * handleResponse. Observers are held by weak reference and notified by posting to DataCenter's
 * handler, so callbacks run on that handler's thread. Observers that have been garbage-collected
 * are dropped when a notification reaches them. HttpTaskHandler queues instances and reads
 * isRequesting so it does not queue one that is mid-run.
 */
package com.taltenix.fbphoto.data;

import android.os.Bundle;

import com.taltenix.fbphoto.dataagent.DataCenter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;

public abstract class HttpTaskRequest implements Runnable, Serializable {
	private static final long serialVersionUID = 1L;
	protected boolean mIsDataReady;	
	boolean mCancelRequest; 
	protected boolean mIsDataError;
	/**
	 * True for the whole of run, from its first statement to its last.
	 */
	boolean isRequesting;

	/**
	 * Describes one step: the Graph path, whether the step can be skipped, its parameters and the
	 * HTTP method. The defaults are an empty path, not ready, no parameters and GET.
	 */
	static class HttpRequestParam {
		String url;  
		boolean isReady;  
		Bundle parameters;
		String httpMethod;  
		public HttpRequestParam() {
			url = "";
			isReady = false;
			parameters = null;
			httpMethod = "GET";
		}
	}
	public boolean isDataError() {
		return mIsDataError;
	}
	
	private ArrayList<WeakReference<HttpRequestObserver>> mObservers
    	= new ArrayList<WeakReference<HttpRequestObserver>>();
	
	public void setDataReady(boolean value) {
		mIsDataReady = value;
	}

	public boolean isDataReady() {
		return mIsDataReady;
	}
	
	public void setDataDirty() {
		mIsDataReady = false;
	}
	
	public void setIsRequesting(boolean flag) {
		isRequesting = flag;
	}
	public boolean isRequesting() {
		return isRequesting;
	}
	
	public interface HttpRequestObserver {
		void onStartLoading();
		void onFinish();
		void onError();
	}
	
	public String getRequestMethod() {
		return "GET";
	}
	
	public void addObserver(HttpRequestObserver obs) {
		WeakReference<HttpRequestObserver> observer =  new WeakReference<HttpRequestObserver>(obs);
		mObservers .add(observer);
	}

	public void removeObserver(HttpRequestObserver obs) {
		ArrayList<WeakReference<HttpRequestObserver>> observers = mObservers;
		
		int size = observers.size();
		// Goes backwards so that removing an entry does not shift the ones still to be checked;
		// every entry that refers to obs is removed.
		for (int i=size-1; i>=0; i--) {
			WeakReference<HttpRequestObserver> observer = observers.get(i);
	    	HttpRequestObserver listener = observer.get();
    		if (listener==obs) {
    			observers.remove(i);
    		}
		}
	}
	
	protected void notifyObserversStartLoading() {
		// Posting moves the callbacks onto the DataCenter handler's thread, whatever thread run is
		// on.
		DataCenter.getInstance().mHandler.post(new Runnable() {

			@Override
			public void run() {
				ArrayList<WeakReference<HttpRequestObserver>> observers = mObservers;
				int size = observers.size();
				// Backwards, so cleared references can be removed in place. notifyObservers and
				// notifyObserversError repeat this walk, calling onFinish and onError instead.
				for (int i=size-1; i>=0; i--) {
					WeakReference<HttpRequestObserver> observer = observers.get(i);
			    	HttpRequestObserver listener = observer.get();
		    		if (listener!=null) {
		    			listener.onStartLoading();
		    		}
		    		else {
		    			observers.remove(i);
		    		}
				}
			
			}});
	}
	
	protected void notifyObservers() {
		DataCenter.getInstance().mHandler.post(new Runnable() {

			@Override
			public void run() {
				ArrayList<WeakReference<HttpRequestObserver>> observers = mObservers;
				int size = observers.size();
				for (int i=size-1; i>=0; i--) {
					WeakReference<HttpRequestObserver> observer = observers.get(i);
			    	HttpRequestObserver listener = observer.get();
		    		if (listener!=null) {
		    			listener.onFinish();
		    		}
		    		else {
		    			observers.remove(i);
		    		}
				}
			
			}});
	}
	
	protected void notifyObserversError() {
		DataCenter.getInstance().mHandler.post(new Runnable() {

			@Override
			public void run() {
				ArrayList<WeakReference<HttpRequestObserver>> observers = mObservers;
				int size = observers.size();
				for (int i=size-1; i>=0; i--) {
					WeakReference<HttpRequestObserver> observer = observers.get(i);
			    	HttpRequestObserver listener = observer.get();
		    		if (listener!=null) {
		    			listener.onError();
		    		}
		    		else {
		    			observers.remove(i);
		    		}
				}
			
			}});
	}
	
	public abstract int getRequestCount();
	public abstract HttpRequestParam getRequestUrlByIndex(int counter);
	public abstract int getRange();
	public abstract void handleResponse(int counter, String result);
	public abstract void handleLocalRequest(int counter);
	
	public void cancelRequest() {
		mCancelRequest = true;
	}
	@Override
	public void run() {
		setIsRequesting(true);
		// Reset at the start, so only a cancelRequest made while this run is in progress stops it.
		// The flag is checked before each network call, so a call already sent still completes and
		// is handled.
		mCancelRequest = false;
		mIsDataError = false;
		for (int i=0; i<getRequestCount(); i++) {
			HttpRequestParam ret = getRequestUrlByIndex(i);
			// A null param, or one already marked ready, means the step is skipped without a
			// network call.
			if (ret!=null && ret.isReady==false) {
				if (mCancelRequest) {
					break;
				}
				String result = null;
				try {
					result = FacebookSettings.getInstance().mFacebook.request(ret.url, ret.parameters, ret.httpMethod);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// On an I/O failure result stays null, and handleResponse must accept that as a
				// failed step; observers are told of the failure once the run ends.
				if (result == null) {
					mIsDataError = true;
				}
				handleResponse(i, result);
			}
		}
		// Set when any step got no result; one error notice covers the whole run.
		if (mIsDataError) {
			notifyObserversError();
		}

		setIsRequesting(false);
	}
}
