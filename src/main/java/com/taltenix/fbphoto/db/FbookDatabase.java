/*
 * Creates and versions the app's SQLite file with three tables: users together with their friends,
 * albums keyed by user id, and photo URLs keyed by album id. Any version change that reaches
 * onUpgrade drops all three tables and rebuilds them, so cached rows are lost rather than
 * migrated.
 */
package com.taltenix.fbphoto.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltenix.fbphoto.util.UtilLog;

public class FbookDatabase extends SQLiteOpenHelper
{
	private static final String TAG = "FbookDatabase";
	
	private static final String DATABASE_NAME = "FacebookDatabase.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * empties the cache.
     */
    private static final int VERSION = 4;
    public static final String TABLE_USER_INFO_NAME = "table_UserInfo";//save user and his friends
    public static final String TABLE_ALBUM_NAME = "table_Album";//save albums
    public static final String TABLE_PHOTOLIST_NAME = "table_photoList";//save photo list
    
    public static final String COLUMN_ID = "id";//INT PK AI
    public static final String COLUMN_USER_ID = "user_id";
    /**
     * Both name constants resolve to "name" but belong to different tables.
     */
    public static final String COLUMN_USER_NAME = "name";
    public static final String COLUMN_ALBUM_NAME = "name";
    public static final String COLUMN_PROFILE_PICTURE = "profile_pic";
    /**
     * DatabaseUtil.deleteUser deletes by user_id only where this flag is '1', while deleteFriends
     * deletes by master_friend_id.
     */
    public static final String COLUMN_MASTER_FLAG = "master_flag";
    public static final String COLUMN_MASTER_FRIEND_ID = "master_friend_id";
	public static final String COLUMN_ALBUM_ID = "album_id";
	public static final String COLUMN_COVER_URL = "cover_url";
	public static final String COLUMN_IS_VIDEO = "is_video";
	public static final String COLUMN_PHOTO_COUNT = "photo_count";
	public static final String COLUMN_PHOTO_URL = "photo_url";
	
	public FbookDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		String strSql1 = "create table "+TABLE_USER_INFO_NAME+" (" +
		COLUMN_ID+" INTEGER primary key AUTOINCREMENT," +
		COLUMN_USER_ID+" TEXT NOT NULL,"+
		COLUMN_USER_NAME+" TEXT,"+
		COLUMN_MASTER_FRIEND_ID+" TEXT,"+
		COLUMN_PROFILE_PICTURE+" TEXT,"+
		COLUMN_MASTER_FLAG+" INTEGER)";
		
		String strSql2 = "create table "+TABLE_ALBUM_NAME+" (" +
		COLUMN_ID+" INTEGER primary key AUTOINCREMENT," +
		COLUMN_USER_ID+" TEXT NOT NULL,"+
		COLUMN_ALBUM_ID+" TEXT NOT NULL,"+
		COLUMN_ALBUM_NAME+" TEXT,"+
		COLUMN_COVER_URL+" TEXT,"+
		COLUMN_IS_VIDEO+" INTEGER,"+
		COLUMN_PHOTO_COUNT+" INTEGER)";		
		
		String strSql3 = "create table "+TABLE_PHOTOLIST_NAME+" (" +
		COLUMN_ID+" INTEGER primary key AUTOINCREMENT," +		
		COLUMN_ALBUM_ID+" TEXT NOT NULL,"+		
		COLUMN_PHOTO_URL+" TEXT)";
		
		// The three creates share one transaction: if any fails, setTransactionSuccessful is
		// skipped and endTransaction rolls them all back, and since the exception is only logged,
		// onCreate returns normally with no tables.
		try {
			database.beginTransaction();
			database.execSQL(strSql1);
			database.execSQL(strSql2);
			database.execSQL(strSql3);
			database.setTransactionSuccessful();
			
		} 
		catch (SQLException e) {
			UtilLog.d(TAG, "create table failed");
		}
		finally {
			database.endTransaction();
		}
		initilizeData(database);
	}
	
	private void initilizeData(SQLiteDatabase database) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Each drop has its own try, so a missing table does not stop the others from being
		// dropped before onCreate rebuilds them.
		try {
			database.execSQL("drop table "+TABLE_USER_INFO_NAME);
		} catch (SQLException e1) {
			UtilLog.d(TAG, "drop table failed1");
		}
		try {
			database.execSQL("drop table "+TABLE_ALBUM_NAME);
		} catch (SQLException e1) {
			UtilLog.d(TAG, "drop table failed2");
		}
		try {
			database.execSQL("drop table "+TABLE_PHOTOLIST_NAME);
		} catch (SQLException e1) {
			UtilLog.d(TAG, "drop table failed3");
		}		
		onCreate(database);
	}
}
