/*
 * Defines the metrics table: an auto-incrementing id, a required action text, and optional value
 * and timestamp texts. onCreate runs the creation SQL. onUpgrade drops the table and recreates it,
 * so every stored metric is lost when the version changes.
 */
package com.ibm.mobile.services.push.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MetricsTable implements Entity{
	
	// Database table
	public static final String TABLE_NAME = "stats";
  public static final String COLUMN_ROWID = "_id";
  public static final String COLUMN_ACTION = "action";
  public static final String COLUMN_BODY = "value";
  public static final String COLUMN_TS = "timestamp";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + " ("
			+ COLUMN_ROWID + " integer primary key autoincrement, "
			+ COLUMN_ACTION + " text not null, "
			+ COLUMN_BODY + " text, "
			+ COLUMN_TS + " text"
			+ ");";

	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w("Log", "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

	public String getCreateQuery() {
		return DATABASE_CREATE;
	}

	/**
	 * Returns the same statement as getCreateQuery, and its if not exists clause leaves an
	 * existing table unchanged.
	 */
	public String getUpgradeQuery() {
		return DATABASE_CREATE;
	}

	public String getTableName() {
		return TABLE_NAME;
	}	
}
