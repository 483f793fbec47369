/*
 * Opens ibmpush_metrics.db at version 1 and hands table creation and upgrades to MetricsTable.
 */
package com.ibm.mobile.services.push.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the recorded metrics.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ibmpush_metrics.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		new MetricsTable().onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this when the stored version is below DATABASE_VERSION. Raising
		// that constant is what triggers it.
		new MetricsTable().onUpgrade(database, oldVersion, newVersion);
	}
}
