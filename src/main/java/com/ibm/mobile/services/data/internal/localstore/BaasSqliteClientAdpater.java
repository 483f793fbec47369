/*
 * Keeps one SQLite helper per database name, where the database holds a single table of that same
 * name with an ID, a class name and a JSON text per row. getInstance opens the database, creates
 * the table and its class-name index, and builds the insert, delete and select SQL before caching
 * the instance; later calls with that name return the cached instance and do not use the key they
 * pass. Inserts and deletes go through lazily compiled statements, each run in its own
 * transaction, and reads parse every DATA value back into a JSON object. stop closes the
 * statements and the database, but the instance stays cached.
 */
package com.ibm.mobile.services.data.internal.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ibm.mobile.services.data.IBMDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BaasSqliteClientAdpater extends SQLiteOpenHelper {

	private static final String SQLITE_JSON_COLLECTION_ID = "ID";
	private static final String SQLITE_JSON_COLLECTION_CLASS_NAME = "CLASS_NAME";
	private static final String SQLITE_JSON_COLLECTION_DATA = "DATA";

	private static final String TAG = "SqliteClientAdapter";
	private static int DBVersion = 1;
	/**
	 * Keyed by database name; getInstance guards it by synchronizing on the map itself.
	 */
	private static Map<String, BaasSqliteClientAdpater> mDBinstanceMap_ = new HashMap<String, BaasSqliteClientAdpater>();

	/**
	 * Only tested for null, in getSQLiteDatabase: while it is null every database access throws
	 * SQLException.
	 */
	private String mEncryptionKey;

	private String mJSONCollection;

	private String INSERT_REPLACE_SQL;

	private String DELETE_ALL_SQL;

	private String SELECT_ALL;

	/**
	 * Compiled on first use and reused; closeOpenPstmts closes them and resets them to null.
	 */
	SQLiteStatement mInsertUpdatePstmt = null;
	SQLiteStatement mDeleteAllPstmt = null;

	private BaasSqliteClientAdpater(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		Log.d(TAG, "BaasSqliteClientAdpater constructor Called..");
	}

	public static BaasSqliteClientAdpater getInstance(Context applicationContext, String dbName, String secretKey) {
		BaasSqliteClientAdpater dbAdapter;
		synchronized (mDBinstanceMap_) {
			dbAdapter = mDBinstanceMap_.get(dbName);
			Log.d(TAG, "BaasSqliteClientAdpater(getInstance)dbAdapter-> " + dbAdapter);
			if (dbAdapter == null) {
				dbAdapter = new BaasSqliteClientAdpater(applicationContext, dbName, null, DBVersion);

				// Setup the encryption key and JSON collection parameters..
				dbAdapter.mEncryptionKey = secretKey;
				// Opens the database through getSQLiteDatabase, so a null secretKey throws
				// SQLException, which is unchecked, out of getInstance before anything is cached.
				dbAdapter.initJSONCollection(dbName);
				dbAdapter.mJSONCollection = dbName;
				// Build the SQL String
				dbAdapter.createSQLStringsWithJSONCollection();
				// Cached only once it works: a call that failed here leaves the next call to try again.
				mDBinstanceMap_.put(dbName, dbAdapter);
				Log.d(TAG, "BaasSqliteClientAdpater(getInstance)Map.put-> " + dbAdapter);
			}
		}
		return dbAdapter;
	}

	/**
	 * The schema is created by initJSONCollection instead, so this hook and onUpgrade only log.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate Called...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade Called...");
	}

	private void initJSONCollection(String jsonCollectionName) throws SQLException {
		SQLiteDatabase db = this.getSQLiteDatabase();

		// ID is the primary key, so INSERT OR REPLACE with an existing ID overwrites that row;
		// SQLite does not enforce the declared VARCHAR lengths.
		final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + jsonCollectionName + " ( "
				+ SQLITE_JSON_COLLECTION_ID + " VARCHAR(36) NOT NULL PRIMARY KEY , "
				+ SQLITE_JSON_COLLECTION_CLASS_NAME + " VARCHAR(128), " + SQLITE_JSON_COLLECTION_DATA + " TEXT )";

		execNonQuerySqlTxn(db, CREATE_TABLE_SQL);

		// The index name is the collection name plus "_cls_idx", so collection "items" gives index
		// "items_cls_idx".
		final String CLS_INDEX_SQL = "CREATE INDEX IF NOT EXISTS " + jsonCollectionName + "_cls_idx ON "
				+ jsonCollectionName + "( " + SQLITE_JSON_COLLECTION_CLASS_NAME + " )";

		execNonQuerySqlTxn(db, CLS_INDEX_SQL);

	}

	public String insertOrReplaceIntoJSONCollection(String id, String clsType, JSONObject dataServiceObject)
			throws IBMDataException {

		try {

			SQLiteDatabase db = this.getSQLiteDatabase();

			if (mInsertUpdatePstmt == null) {
				mInsertUpdatePstmt = db.compileStatement(INSERT_REPLACE_SQL);
			} else {
				// Clears the bindings left from the previous insert before the three new values
				// are bound.
				mInsertUpdatePstmt.clearBindings();
			}
			// Bind indexes are 1-based.

			mInsertUpdatePstmt.bindString(1, id);
			mInsertUpdatePstmt.bindString(2, clsType);
			// Positions 1 to 3 match the table's column order ID, CLASS_NAME, DATA, because the
			// insert SQL names no columns.
			mInsertUpdatePstmt.bindString(3, dataServiceObject.toString());

			this.execNonQueryPrepStmtTxn(db, mInsertUpdatePstmt);

		} catch (SQLException s) {
			Log.e(TAG, "BaasSqliteClientAdpater insertOrReplaceIntoJSONCollection  Failure...ID:" + id);
			throw new IBMDataException(s);
		}
		Log.d(TAG, "BaasSqliteClientAdpater insertOrReplaceIntoJSONCollection  Success...ID:" + id);
		// Returns the id it was given, whether a row was added or replaced.
		return id;
	}

	public void deleteAllFromJSONCollection() throws IBMDataException {

		try {

			SQLiteDatabase db = this.getSQLiteDatabase();

			// The delete statement has no parameters, so unlike the insert it needs no clearing
			// before reuse.
			if (mDeleteAllPstmt == null) {
				mDeleteAllPstmt = db.compileStatement(DELETE_ALL_SQL);
			}

			this.execNonQueryPrepStmtTxn(db, mDeleteAllPstmt);

		} catch (SQLException s) {
			Log.e(TAG, "BaasSqliteClientAdpater deleteAllFromJSONCollection  Failure...");
			throw new IBMDataException(s);
		}
		Log.d(TAG, "BaasSqliteClientAdpater deleteAllFromJSONCollection Success...");
	}

	public JSONArray selectAllJSONObjectsFromCollection() throws IBMDataException {

		JSONArray jArray = new JSONArray();

		try {
			final SQLiteDatabase db = this.getSQLiteDatabase();
	
			final ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
			// No ORDER BY is given, so rows come back in whatever order SQLite returns them.
			Cursor cursor = db.rawQuery(SELECT_ALL, new String[0]);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// The DATA column is found by name; one row whose text is not a JSON object
					// fails the whole read with IBMDataException.
					final String jsonData = cursor.getString(cursor.getColumnIndex(SQLITE_JSON_COLLECTION_DATA));
					final JSONObject tempObj = new JSONObject(jsonData);
					dataList.add(tempObj);
				}
			}
			cursor.close();
			// An empty table yields an empty array, not null.
			jArray = new JSONArray(dataList);
		} catch (JSONException je) {
			Log.e(TAG, "BaasSqliteClientAdpater selectAllJSONObjectsFromCollection Failure...");
			throw new IBMDataException(je);
		} catch (SQLException s) {
			Log.e(TAG, "BaasSqliteClientAdpater selectAllJSONObjectsFromCollection Failure...");
			throw new IBMDataException(s);
		}
		Log.d(TAG, "BaasSqliteClientAdpater select * FromCollection Success...");
		return jArray;
	}

	/**
	 * setTransactionSuccessful is reached only when the SQL succeeds, so endTransaction commits
	 * then and rolls back when the exception is rethrown.
	 */
	private void execNonQuerySqlTxn(SQLiteDatabase db, String sqlStr) throws SQLException {
		db.beginTransaction();
		try {
			db.execSQL(sqlStr);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "BaasSqliteClientAdpater(execNonQuerySqlTxn)  Failed... sql->" + sqlStr + " Msg:"
					+ e.getMessage());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same commit-or-roll-back pattern as execNonQuerySqlTxn, but for a precompiled statement.
	 */
	private void execNonQueryPrepStmtTxn(SQLiteDatabase db, SQLiteStatement pstmt) throws SQLException {
		db.beginTransaction();
		try {
			pstmt.execute();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "BaasSqliteClientAdpater(executePrepStmtTxn) Failed... sql->" + pstmt.toString() + " Msg:"
					+ e.getMessage());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Every database access passes through here, so the null-key rule applies to reads and writes
	 * alike.
	 */
	private SQLiteDatabase getSQLiteDatabase() throws SQLException {
		if (mEncryptionKey == null) {
			throw new SQLException("Encryption Key is null");
		}
		return this.getWritableDatabase();
	}

	private void createSQLStringsWithJSONCollection() {
		// Three placeholders in table column order; the table name is pasted in as given.
		INSERT_REPLACE_SQL = "INSERT OR REPLACE INTO " + mJSONCollection + " VALUES (?,?,?)";
		DELETE_ALL_SQL = "DELETE FROM " + mJSONCollection;
		SELECT_ALL = "SELECT " + SQLITE_JSON_COLLECTION_ID + ", " + SQLITE_JSON_COLLECTION_CLASS_NAME + ", "
				+ SQLITE_JSON_COLLECTION_DATA + " FROM " + mJSONCollection;
	}

	/**
	 * Setting the fields to null makes the next insert or delete compile a fresh statement.
	 */
	private void closeOpenPstmts() {
		if (mInsertUpdatePstmt != null) {
			mInsertUpdatePstmt.close();
			mInsertUpdatePstmt = null;
		}
		if (mDeleteAllPstmt != null) {
			mDeleteAllPstmt.close();
			mDeleteAllPstmt = null;
		}
	}

	/**
	 * Statements are closed before the database they were compiled against.
	 */
	public void stop() {
		closeOpenPstmts();
		this.getSQLiteDatabase().close();
	}
}
