/*
 * Thin wrapper over one SQLite database: transactions use the database opened in the constructor,
 * while query and compileStatement ask the helper for it again on each call.
 */
package com.taltenix.fbphoto.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class DatabaseDao {
	private SQLiteDatabase sqldb;
	private FbookDatabase database;
	
	public DatabaseDao(FbookDatabase database) {
		this.database = database;
		this.sqldb = this.database.getWritableDatabase();
	}
	
	public void beginTransaction() {
		sqldb.beginTransaction();
	}
	
	public void endTransaction() {
		// Ending always marks the transaction successful, so work between beginTransaction and
		// this call is committed unless an exception skips this call.
		sqldb.setTransactionSuccessful();
		sqldb.endTransaction();
	}
	
	/**
	 * Runs a one-shot statement, then closes it.
	 */
	public void delete(SQLiteStatement sqlStatement) {
		if(sqlStatement != null) {
			sqlStatement.execute();
			sqlStatement.close();
		}
	}
	
	/**
	 * Unlike delete, the statement stays open after running.
	 */
	public void update(SQLiteStatement sqlStatement) {
		if(sqlStatement != null) {
			sqlStatement.execute();
		}
	}

	public long insert(SQLiteStatement sqlStatement) {
		if(sqlStatement != null) {
			return sqlStatement.executeInsert();
		}
		// A null statement gives -1, the same value executeInsert returns when no row is inserted.
		return -1;
	}

	public Cursor query(String sqlStatement, String[] selectionArgs) {
		Cursor cur = null;
		SQLiteDatabase db = database.getWritableDatabase();
		if(db != null) {
			cur = db.rawQuery(sqlStatement, selectionArgs);
		}
		return cur;
	}

	public SQLiteStatement compileStatement (String sql) {
		SQLiteStatement sqlStatement = null;
		SQLiteDatabase db = database.getWritableDatabase();
		if(db != null) {
			sqlStatement = db.compileStatement(sql);
		}		
		return sqlStatement;
	}
}
