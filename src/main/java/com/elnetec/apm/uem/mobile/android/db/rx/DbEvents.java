package com.elnetec.apm.uem.mobile.android.db.rx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.db.DatabaseWriteQueue;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseEvent;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps track of Events as a Collection in a DB.
 */
public class DbEvents implements IDatabaseEvent {

	public static final String TAG = Global.LOG_PREFIX + DbEvents.class;
	public static final String DBNAME = "GmDb";
	public static final String DATABASE_CREATE = "create table Events (Id integer primary key autoincrement, Sess integer not null,"
			+ "Obcv string not null,Oa string not null,Cts integer not null);";
	public static final String DBTBL = "Events";
	/**
	 * Raising this runs onUpgrade, which moves the existing rows aside into EventsBKP and starts
	 * with an empty Events table. The rows are not copied back.
	 */
	public static final int DBVERSION = 5;
	public static final String DBKEYID = "Id";
	public static final String DBSESID = "Sess";
	public static final String DBOBCV = "Obcv";
	public static final String DBOA = "Oa";
	public static final String DBCDATE = "Cts";

	public final Context mContext;

	public DatabaseHelper mDbHelper;
	public SQLiteDatabase mDb;

	@Override
	public String getDbkeyid() {
		return DBKEYID;
	}

	@Override
	public String getDbsesid() {
		return DBSESID;
	}

	@Override
	public String getDbobcv() {
		return DBOBCV;
	}

	@Override
	public String getDboa() {
		return DBOA;
	}

	@Override
	public String getDbcdate() {
		return DBCDATE;
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DBNAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (Global.DEBUG) {
				Utility.zlogD(TAG,
						String.format("Upgrading Db.Table(%s.%s) from version %s to %s.", DBNAME, DBTBL, oldVersion, newVersion));
			}
			try {
				// Any earlier backup is dropped first so the rename below does not collide with an
				// existing EventsBKP.
				db.execSQL("DROP TABLE IF EXISTS " + DBTBL + "BKP");
			} catch (SQLiteException e) {
				Utility.zlogE(TAG, String.format("DROP TABLE IF EXISTS %sBKP failed", DBTBL), e);
			}
			// Each step has its own try, so a failure is logged and the next step still runs. If
			// the rename fails, onCreate then fails because Events still exists.
			try {
				db.execSQL("ALTER TABLE " + DBTBL + " RENAME TO " + DBTBL + "BKP");
			} catch (SQLiteException e) {
				Utility.zlogE(TAG, String.format("ALTER TABLE %s RENAME TO %sBKP failed", DBTBL, DBTBL), e);
			}
			try {
				onCreate(db);
			} catch (SQLiteException e) {
				Utility.zlogE(TAG, DATABASE_CREATE + "failed:", e);
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param context
	 *            the Context within which to work
	 */
	public DbEvents(Context context) {
		this.mContext = context;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance of the database. If it
	 * cannot be created, throw an exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an initialization call)
	 * @throws SQLiteException
	 *             if the database could be neither opened or created
	 */
	@Override
	public DbEvents open() {
		// A new helper is built on every call. insertBatch calls open and close itself, so mDb is
		// closed after it returns and other methods need open again.
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	@Override
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Delete all Events.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEvents() {
		return mDb.delete(DBTBL, null, null) > 0;
	}

	@Override
	public boolean deleteEvents(long Id) {
		return mDb.delete(DBTBL, DBKEYID + "=" + Id, null) > 0;
	}

	/**
	 * Create a new Event with the given data and session id, stamped with the current time in seconds. If the
	 * Event is successfully created return the new rowId for that object, otherwise return a -1 to indicate failure.
	 * 
	 * @param sobvc
	 *            the Obcv value
	 * @param soa
	 *            the Oa value
	 * @param sessionid
	 *            the session id
	 * @return rowId or -1 if failed
	 */
	public long createEvents(final String sobvc, final String soa, Long sessionid) {
		// Creation time is kept in whole seconds, e.g. 1700000000123 ms is stored as 1700000000.
		// cleanupEventsDate compares against the same unit.
		Long oCrtDt = System.currentTimeMillis() / 1000L;
		ContentValues initialValues = new ContentValues();
		initialValues.put(DBSESID, sessionid);
		initialValues.put(DBOBCV, sobvc);
		initialValues.put(DBOA, soa);
		initialValues.put(DBCDATE, oCrtDt);
		// insert reports failure by returning -1 rather than throwing.
		return mDb.insert(DBTBL, null, initialValues);
	}

	/**
	 * Modification of Event data.
	 * 
	 * @param rowId
	 *            the rowId
	 * @param sobvc
	 *            the new Obcv value
	 * @param soa
	 *            the new Oa value
	 * @return true if the row was successfully updated, false otherwise
	 */
	public boolean updateEvents(long rowId, final String sobvc, final String soa) {
		ContentValues args = new ContentValues();
		args.put(DBOBCV, sobvc);
		args.put(DBOA, soa);
		// Only Obcv and Oa change; Sess and the creation time are kept.
		return mDb.update(DBTBL, args, DBKEYID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the Event table
	 * 
	 * @return Cursor over all rows in the Events table
	 */
	@Override
	public Cursor fetchEvents() {
		// The cursor is left on the first row, or past the end when the table is empty. The caller
		// owns the cursor and must close it.
		Cursor mCursor = mDb.query(true, DBTBL, new String[] { DBKEYID, DBSESID, DBOBCV, DBOA, DBCDATE }, null, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return the Obcv and Oa values of an Event.
	 * 
	 * @param aKeyId
	 *            the row id
	 * @return Obcv and Oa as a String array, or null if no cursor was returned
	 */
	public String[] fetchEventsData(long aKeyId) {
		// Expects aKeyId to name an existing row.
		Cursor cur = mDb.query(true, DBTBL, new String[] { DBOBCV, DBOA }, DBKEYID + "=" + aKeyId, null, null, null,
				null, null);
		if (cur != null) {
			cur.moveToFirst();
			int obvcIdx = cur.getColumnIndexOrThrow(DBOBCV);
			int oaIdx = cur.getColumnIndexOrThrow(DBOA);
			String retsobvc = cur.getString(obvcIdx);
			String retsoa = cur.getString(oaIdx);
			cur.close();
			return new String[] { retsobvc, retsoa };
		}
		return null;
	}
	
	/**
	 * Delete all Events of every session that has an Event created before the given time.
	 * 
	 * @param tstamp
	 *            the cutoff time in seconds
	 * @return number of deleted rows, or -1 on failure
	 */
	@Override
	public int cleanupEventsDate(long tstamp) {
		// Deletes every event of each session that has at least one event older than tstamp, so
		// sessions go as a whole. With tstamp 200, a session with events at 100 and 500 loses
		// both.
		String where = DBSESID + " in (select " + DBSESID + " from " + DBTBL + " where (" + DBCDATE + " < \"" + tstamp + 
				"\")" + " group by " + DBSESID + " )";	
		// Stays -1 when delete throws, which tells failure apart from 0 rows deleted.
		int bRet = -1;	
		try {	
			bRet = mDb.delete(DBTBL, where, null);
		} catch (SQLiteException e) {
			Utility.zlogE(TAG, String.format("cleanupEvents where: %s failed" + "SQLiteEx:", where), e);
		} catch (IllegalStateException e) {
			Utility.zlogE(TAG, String.format("cleanupEvents where: %s failed" + "IllegalStateEx:", where), e);
		}		
		if (Global.DEBUG) {
			Utility.zlogD(TAG, "cleanupEvents After purge Rows Deleted:" + bRet);
		}
		return bRet;
	}

	@Override
	public void cleanupEventsId(long Id) {
		// Removes all events of the session that row Id belongs to; an unknown Id deletes nothing.
		// The count is only logged.
		String where = DBSESID + " in (select " + DBSESID + " from " + DBTBL + " where (" + DBKEYID + " =" + Id + ")"
				+ " group by " + DBSESID + " )";		
		int bRet = -1;	
		try {	
			bRet = mDb.delete(DBTBL, where, null);	
		} catch (SQLiteException e) {
			Utility.zlogE(TAG, String.format("cleanupEvents where: %s failed:", where), e);
		}		
		if (Global.DEBUG) {
			Utility.zlogD(TAG, "cleanupEvents After purge Rows Deleted:" + bRet);
		}
	}

	@Override
	public int cleanupEventsRowCnt() {
		// Returns 0 on IllegalStateException, the same as for an empty table. SQLiteException is
		// not caught here.
		int nRet = 0;
		try {
			SQLiteStatement mysqlcount = mDb.compileStatement("select count(*) from " + DBTBL);
			nRet = (int) mysqlcount.simpleQueryForLong();
			mysqlcount.close();
		} catch (IllegalStateException e) {
			Utility.zlogE(TAG, "cleanupEventsRowCnt failed: " + e);
		}
		return nRet;
	}
	
	@Override
	public void insertBatch(LinkedList<DatabaseWriteQueue.DatabaseRecord> dbRecords) {
		Iterator<DatabaseWriteQueue.DatabaseRecord> it = dbRecords.iterator();
		// Locking this keeps two batches from interleaving open, the transaction and close on the
		// shared mDbHelper and mDb.
		synchronized (this) {
			try {
				open();
				// Start the transaction.
				mDb.beginTransaction();

				while (it.hasNext()) {
					DatabaseWriteQueue.DatabaseRecord record = it.next();
					// Each row is stamped with the time of its insert, not a time carried by the
					// record.
					Long ldt = System.currentTimeMillis() / 1000L;
					ContentValues cv = new ContentValues();
					cv.put(DBSESID, record.sessionId);
					cv.put(DBOBCV, record.sObvc);
					cv.put(DBOA, record.sOa);
					cv.put(DBCDATE, ldt);
					// A failed row insert returns -1 without throwing, so it does not undo the
					// other rows.
					mDb.insert(DBTBL, null, cv);
				}
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				Utility.zlogE(TAG, "Error inserting batch record into database.", e);
			} finally {
				mDb.endTransaction();
				close();
			}
		}
	}
}
