/*
 * Keeps a local SQLite table of file metadata, one row per storage type, user id, app id and path.
 * Each operation takes the first three key parts from the client manager's current storage
 * provider and connection params, so a provider must be set before any call. setMetadata upserts
 * by looking up the row with fetchMetadata and then updating or inserting, while
 * fetchRemovedMetadatas lists rows marked deleted. Insert, update and delete reuse lazily compiled
 * statements held in fields; every method touching them is synchronized so bindings from two
 * threads never mix, and close() releases them.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;

final class CLDBManager {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = ".FileMetadata.db";
	private static final String TABLE_METADATA = "CLFileMetadata";
	/**
	 * The composite primary key makes a second insert for the same storage, user, app and path
	 * fail, which is why setMetadata checks for an existing row first.
	 */
	private static final String TABLE_METADATA_CREATE = "create table if not exists " + TABLE_METADATA + " (" + "storage text not null," + "userid text not null," + "appid text not null," + "path text not null," + "hash text not null," + "version text not null," + "contenttype text not null," + "size real not null," + "created real not null," + "modified real not null,"
																	+ "deleted real not null," + "primary key(storage,userid,appid,path)" + ");";

	/**
	 * Placeholder order here is the bind index order in insertMetadata: 1 is storage and 11 is
	 * deleted.
	 */
	private static final String TABLE_METADATA_INSERT = "insert into " + TABLE_METADATA + "(" + "storage," + "userid," + "appid," + "path," + "hash," + "version," + "contenttype," + "size," + "created," + "modified," + "deleted" + ") values(?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Indices 1 to 7 bind the new values and 8 to 11 the key in the where clause; updateMetadata
	 * depends on this order.
	 */
	private static final String TABLE_METADATA_UPDATE = "update " + TABLE_METADATA + " set " + "hash=?," + "version=?," + "contenttype=?," + "size=?," + "created=?," + "modified=?," + "deleted=? " + "where storage=? and userid=? and appid=? and path=?";
	private static final String TABLE_METADATA_DELETE = "delete from " + TABLE_METADATA + " where storage=? and userid=? and appid=? and path=?";
	private static final String TABLE_METADATA_SELECT_PATH = "select hash,version,contenttype,size,created,modified,deleted from " + TABLE_METADATA + " where storage=? and userid=? and appid=? and path=?";
	/**
	 * A positive deleted value marks a removed file; rows with deleted 0 are live and never
	 * returned here. Results come sorted by path.
	 */
	private static final String TABLE_METADATA_REMOVED_SELECT = "select path,hash,version,contenttype,size,created,modified,deleted from " + TABLE_METADATA + " where deleted > 0 and storage=? and userid=? and appid=? " + " order by path";
	/**
	 * Error code attached to every IBMDataFileException this class raises, with the SQLite or
	 * lookup failure kept as the cause.
	 */
	private static final String ERROR_DATABASE = "com.ibm.cloud.database";
	private DbHelper mDbHelper;
	/**
	 * Compiled on first use and kept until close(); clearing bindings after each run leaves each
	 * statement ready for reuse.
	 */
	private SQLiteStatement mInsert_metadata_statement;
	private SQLiteStatement mUpdate_metadata_statement;
	private SQLiteStatement mDelete_metadata_statement;

	CLDBManager(Context ctx) {

		mDbHelper = new DbHelper(ctx);
	}

	synchronized void close() {

		// if we have statements, close them out
		if (mInsert_metadata_statement != null) {
			mInsert_metadata_statement.close();
			// Nulling the fields lets a later call recompile against a freshly opened database
			// instead of reusing a closed statement.
			mInsert_metadata_statement = null;
		}
		if (mUpdate_metadata_statement != null) {
			mUpdate_metadata_statement.close();
			mUpdate_metadata_statement = null;
		}
		if (mDelete_metadata_statement != null) {
			mDelete_metadata_statement.close();
			mDelete_metadata_statement = null;
		}
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	synchronized void setMetadata(IBMDataFile file) throws IBMDataFileException {

		String storage = CLClientManager.getManager().getStorageProvider().getType();
		ConnectionParams params = CLClientManager.getParams();
		String userId = params.getUserId();
		String appId = params.getAppId();
		// fetchMetadata is synchronized too, but the monitor is reentrant, so calling it while
		// holding the lock here does not block; its failures arrive already wrapped in
		// IBMDataFileException.
		IBMDataFile f = fetchMetadata(file.getPath());
		try {
			if (f != null) {
				updateMetadata(storage, userId, appId, file);
			}
			else {
				insertMetadata(storage, userId, appId, file);
			}
		}
		catch (Throwable error) {
			throw new IBMDataFileException(ERROR_DATABASE, error);
		}
	}

	private void insertMetadata(String storage, String userId, String appId, IBMDataFile file) {

		if (mInsert_metadata_statement == null) {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			mInsert_metadata_statement = db.compileStatement(TABLE_METADATA_INSERT);
		}
		// Example: for a file at path a.txt, bindings 1 to 4 give the key and 5 to 11 the
		// metadata, matching the column list in TABLE_METADATA_INSERT.
		mInsert_metadata_statement.bindString(1, storage);
		mInsert_metadata_statement.bindString(2, userId);
		mInsert_metadata_statement.bindString(3, appId);
		mInsert_metadata_statement.bindString(4, file.getPath());
		mInsert_metadata_statement.bindString(5, file.getHash());
		mInsert_metadata_statement.bindString(6, file.getVersion());
		mInsert_metadata_statement.bindString(7, file.getContentType());
		// Size goes into a real column as a double; the three timestamps are bound as longs.
		mInsert_metadata_statement.bindDouble(8, file.getSize());
		mInsert_metadata_statement.bindLong(9, file.getCreated());
		mInsert_metadata_statement.bindLong(10, file.getModified());
		mInsert_metadata_statement.bindLong(11, file.getDeleted());
		mInsert_metadata_statement.executeInsert();
		// Clearing bindings stops values from this file carrying over into the next use of the
		// cached statement.
		mInsert_metadata_statement.clearBindings();
	}

	private void updateMetadata(String storage, String userId, String appId, IBMDataFile file) {

		if (mUpdate_metadata_statement == null) {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			mUpdate_metadata_statement = db.compileStatement(TABLE_METADATA_UPDATE);
		}
		mUpdate_metadata_statement.bindString(1, file.getHash());
		mUpdate_metadata_statement.bindString(2, file.getVersion());
		mUpdate_metadata_statement.bindString(3, file.getContentType());
		mUpdate_metadata_statement.bindDouble(4, file.getSize());
		mUpdate_metadata_statement.bindLong(5, file.getCreated());
		mUpdate_metadata_statement.bindLong(6, file.getModified());
		mUpdate_metadata_statement.bindLong(7, file.getDeleted());

		// where clause
		mUpdate_metadata_statement.bindString(8, storage);
		mUpdate_metadata_statement.bindString(9, userId);
		mUpdate_metadata_statement.bindString(10, appId);
		mUpdate_metadata_statement.bindString(11, file.getPath());
		// If no row matches the key nothing changes and no error is raised; setMetadata only
		// reaches here after finding the row.
		mUpdate_metadata_statement.execute();
		mUpdate_metadata_statement.clearBindings();
	}

	synchronized void deleteMetadata(String path) throws IBMDataFileException {

		try {
			String storage = CLClientManager.getManager().getStorageProvider().getType();
			ConnectionParams params = CLClientManager.getParams();
			String userId = params.getUserId();
			String appId = params.getAppId();

			if (mDelete_metadata_statement == null) {
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				mDelete_metadata_statement = db.compileStatement(TABLE_METADATA_DELETE);
			}
			mDelete_metadata_statement.bindString(1, storage);
			mDelete_metadata_statement.bindString(2, userId);
			mDelete_metadata_statement.bindString(3, appId);
			mDelete_metadata_statement.bindString(4, path);
			// Deleting a path that has no row is not an error; the statement simply affects
			// nothing.
			mDelete_metadata_statement.execute();
			mDelete_metadata_statement.clearBindings();
		}
		catch (Throwable error) {
			throw new IBMDataFileException(ERROR_DATABASE, error);
		}
	}

	synchronized IBMDataFile fetchMetadata(String path) throws IBMDataFileException {

		try {

			String storage = CLClientManager.getManager().getStorageProvider().getType();
			ConnectionParams params = CLClientManager.getParams();
			String userId = params.getUserId();
			String appId = params.getAppId();

			// getWritableDatabase opens or creates the database on first use, running
			// DbHelper.onCreate when the file is new.
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery(TABLE_METADATA_SELECT_PATH, new String[] { storage, userId, appId, path });
			CLFile file = null;
			if (c != null) {
				// The primary key allows at most one match, so only the first row is read; no row
				// leaves file null, which setMetadata takes as not yet stored.
				if (c.moveToFirst()) {
					String hash = c.getString(0);
					String version = c.getString(1);
					String contentType = c.getString(2);
					double size = c.getDouble(3);
					long created = c.getLong(4);
					long modified = c.getLong(5);
					long deleted = c.getLong(6);
					file = new CLFile(path, created, modified, deleted, hash, version, contentType, size);
				}
				c.close();
			}
			return file;
		}
		catch (Throwable error) {
			throw new IBMDataFileException(ERROR_DATABASE, error);
		}
	}

	synchronized IBMDataFile[] fetchRemovedMetadatas() throws IBMDataFileException {

		try {

			String storage = CLClientManager.getManager().getStorageProvider().getType();
			ConnectionParams params = CLClientManager.getParams();
			String userId = params.getUserId();
			String appId = params.getAppId();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery(TABLE_METADATA_REMOVED_SELECT, new String[] { storage, userId, appId, });
			ArrayList<IBMDataFile> array = new ArrayList<IBMDataFile>();
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Column indices are one ahead of fetchMetadata's because path is selected
						// first here: hash is 1 rather than 0, deleted 7 rather than 6.
						String path = c.getString(0);
						String hash = c.getString(1);
						String version = c.getString(2);
						String contentType = c.getString(3);
						double size = c.getDouble(4);
						long created = c.getLong(5);
						long modified = c.getLong(6);
						long deleted = c.getLong(7);
						CLFile file = new CLFile(path, created, modified, deleted, hash, version, contentType, size);
						array.add(file);
					}
					while (c.moveToNext());
				}
				c.close();
			}
			// With no removed rows the result is an empty array, never null.
			return array.toArray(new IBMDataFile[array.size()]);
		}
		catch (Throwable error) {
			throw new IBMDataFileException(ERROR_DATABASE, error);
		}
	}

	/**
	 * Opens the named metadata database in the app's database directory and builds or rebuilds its
	 * single table.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		private static final String TAG = "OpenHelper";

		DbHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Creating Database");
			}
			db.execSQL(TABLE_METADATA_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Upgrading database");
			}
			// Any version increase drops the table and recreates it, so raising DATABASE_VERSION
			// discards all cached metadata rather than migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_METADATA);
			onCreate(db);
		}

	}

}
