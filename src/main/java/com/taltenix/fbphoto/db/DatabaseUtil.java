/*
 * Static helpers for the local SQLite cache. Each delete method returns early on a null or empty
 * id, compiles a statement with one placeholder, binds the id to it and hands it to
 * DatabaseDao.delete, which runs and closes it; a null statement is passed on as is because delete
 * ignores null.
 */
package com.taltenix.fbphoto.db;

import android.database.sqlite.SQLiteStatement;

import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.MyInfo;
import com.taltenix.fbphoto.util.UtilLog;

import java.util.List;

public class DatabaseUtil {
	
	private static String converToSqlString(String str) {
		if(str == null) {
			return "";
		}
		
		// Doubles each single quote, so it's becomes it''s; null becomes an empty string.
		return str.replace("'", "''");
	}
	
	public static boolean addMyInfoToDb(DatabaseDao databaseDao, MyInfo myInfo) {
		// Only removes the user's existing master row; the method reports true regardless.
		deleteUser(databaseDao, myInfo.id);
		return true;
	}
	
	public static void saveAlbumListToDb(DatabaseDao databaseDao, List<Album> albumlist) {		
		if(albumlist != null) {
			int countSave = 0;
			for(Album album : albumlist) {
				saveAlbumToDb(databaseDao, album);
				countSave++;
				
				//Save at most 7 albums
				if(countSave > 6) {
					break;
				}
			}
		}
	}
	
	public static boolean saveAlbumToDb(DatabaseDao databaseDao, Album album) {
		if(album == null) {
			return false;
		}
		return true;
	}
	
	public static boolean getAllFriendList(DatabaseDao databaseDao, List<Friend> friendList, String userId) {
		return true;
	}
	
	public static boolean getAllAlbumList(DatabaseDao databaseDao, List<Album> albumlist, String userId, String userName) {
		return true;
	}
	
	public static void deleteUser(DatabaseDao databaseDao, String userId) {
		if(userId == null || userId.length() == 0) {
			return;
		}
		// Only the row flagged as master for this id is removed, not the rows of the user's
		// friends.
		String strSql = "delete from table_UserInfo where user_id=? and master_flag='1'";
		SQLiteStatement statement = databaseDao.compileStatement(strSql);
		if(statement != null) {
			statement.bindString(1, userId);
		}
		databaseDao.delete(statement);
		UtilLog.d("database", "delete user id: " + userId);
	}
	
	public static void deleteFriends(DatabaseDao databaseDao, String userId) {
		if(userId == null || userId.length() == 0) {
			return;
		}
		// Friend rows point to their owner through master_friend_id, so this removes every friend
		// stored for userId.
		String strSql = "delete from table_UserInfo where master_friend_id=?";
		SQLiteStatement statement = databaseDao.compileStatement(strSql);
		if(statement != null) {
			statement.bindString(1, userId);
		}
		databaseDao.delete(statement);
		UtilLog.d("database", "delete user id's friends: " + userId);
	}
	
	public static void deleteAlbumsByUser(DatabaseDao databaseDao, String userId) {
		if(userId == null || userId.length() == 0) {
			return;
		}
		// Removes every album row of the user; their rows in table_photoList stay, and
		// deleteAlbumPhotos removes those per album id.
		String strSql = "delete from table_Album where user_id=?";
		SQLiteStatement statement = databaseDao.compileStatement(strSql);
		if(statement != null) {
			statement.bindString(1, userId);
		}
		databaseDao.delete(statement);
		UtilLog.d("database", "delete user id's albums: " + userId);
	}
	
	public static void deleteAlbumsById(DatabaseDao databaseDao, String albumId) {
		if(albumId == null || albumId.length() == 0) {
			return;
		}
		String strSql = "delete from table_Album where album_id=?";
		SQLiteStatement statement = databaseDao.compileStatement(strSql);
		if(statement != null) {
			statement.bindString(1, albumId);
		}
		databaseDao.delete(statement);
		UtilLog.d("database", "delete user id's albums: " + albumId);
	}
	
	public static void deleteAlbumPhotos(DatabaseDao databaseDao, String albumId) {
		if(albumId == null || albumId.length() == 0) {
			return;
		}
		// Table and column names come from FbookDatabase constants, matching the schema built in
		// its onCreate.
		String strSql = "delete from "+FbookDatabase.TABLE_PHOTOLIST_NAME+" where "+FbookDatabase.COLUMN_ALBUM_ID+"=?";
		SQLiteStatement statement = databaseDao.compileStatement(strSql);
		if(statement != null) {
			statement.bindString(1, albumId);
		}
		databaseDao.delete(statement);
		UtilLog.d("database", "delete album's photo: " + albumId);
	}
}
