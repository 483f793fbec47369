/*
 * Stores recorded metrics as rows of the stats table and reads them back as Metric objects. A
 * caller must call open before any add, delete, remove-all or read call, and close afterwards.
 * Each data method catches every Throwable, so a failure is silent, even a call made before open:
 * writes are skipped and the read returns null.
 */
package com.ibm.mobile.services.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ibm.mobile.services.push.metrics.Metric;
import com.ibm.mobile.services.push.utils.ISO8601;

import java.util.ArrayList;
import java.util.Date;

public class MetricsDataAccess {

	/**
	 * Stays null until open is called; every data method goes through it.
	 */
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private MetricsTable entity;
	
	public MetricsDataAccess(Context context){
		dbHelper = new DBHelper(context);
		entity = new MetricsTable();
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	public void addMetric(String action, String value, Date ts){
		try{
		ContentValues initialValues = new ContentValues();
		initialValues.put(MetricsTable.COLUMN_ACTION, action);
		initialValues.put(MetricsTable.COLUMN_BODY, value);
		// The date is stored as ISO 8601 text, and getAllMetrics parses it back.
		initialValues.put(MetricsTable.COLUMN_TS, ISO8601.toString(ts));
		
		database.insert(entity.getTableName(), null, initialValues);
		} catch (Throwable t) {
		}
	}
	
	public void deleteMetric(long rowid) {
		try{
		// The id is joined into the where clause, so rowid 5 gives _id=5 and deletes at most that
		// one row.
		int deletedRows = database.delete(entity.getTableName(), MetricsTable.COLUMN_ROWID
				+ "=" + rowid, null);
		Log.i("", "number of the deleted rows"+deletedRows);
		}catch(Throwable t){
		}

	}
	
	public void  removeAllMetrics() {
		try{
		database.delete(entity.getTableName(), null, null);
		}catch(Throwable t){
		}
	}
	
	/**
	 * Returns an empty list when the table has no rows, and null when the query throws or gives no
	 * cursor.
	 */
	public ArrayList<Metric> getAllMetrics() {
		try{
		Cursor cursor = database.query(entity.getTableName(),
		        new String[] { MetricsTable.COLUMN_ROWID,
		                MetricsTable.COLUMN_ACTION,
		                MetricsTable.COLUMN_BODY, MetricsTable.COLUMN_TS }, null, null,
		        null, null, null, null);

		if(cursor != null)  {
			cursor.moveToFirst();
		
		ArrayList<Metric> metricsList = new ArrayList<Metric>();
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Metric stat = new Metric();
				// Indexes follow the projection order: 1 is action, 2 is value and 3 is timestamp,
				// and the row id at 0 is not copied into the Metric.
				stat.setAction(cursor.getString(1));
				stat.setValue(cursor.getString(2));
				try{
				 // A timestamp that fails to parse leaves the metric without one, but the metric
				 // is still added to the list.
				 stat.setTimeStamp(ISO8601.toDate(cursor.getString(3)));
				 } catch (Exception e){}
				metricsList.add(stat);
				cursor.moveToNext();
			}
		}
		// Make sure to close the cursor
		cursor.close();
		return metricsList;
		}
		} catch (Throwable t) {}
		return null;
	}

	
	
}
