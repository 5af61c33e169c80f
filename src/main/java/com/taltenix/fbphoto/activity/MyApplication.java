/*
 * Creates the app-wide singletons at process start in a fixed order: AppContextData, then
 * DataCenter, then gives the application context to AppContextData, then TransferFileManager,
 * before calling the superclass.
 */
package com.taltenix.fbphoto.activity;

import android.app.Application;

import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.transfer.TransferFileManager;

public class MyApplication extends Application 
{
	AppContextData mAppContextData;

	@Override
	public void onCreate() 
	{
		mAppContextData = AppContextData.getInstance();//初始化
		//初始化DataCenter
		DataCenter.getInstance(); //初始化
		mAppContextData.setApplicationContext( this );
		//初始化TransferFileManager
		TransferFileManager.getManager();//初始化
		
		super.onCreate();
	}

}
