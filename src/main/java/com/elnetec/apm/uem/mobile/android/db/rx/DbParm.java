package com.elnetec.apm.uem.mobile.android.db.rx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseParm;
import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * Persists the visitor id and session id.
 */
public class DbParm implements IDatabaseParm {

	public static final String TAG = Global.LOG_PREFIX + DbParm.class;
	public static final String DBNAME = "GmDbP";
	public static final String DATABASE_CREATE = "create table parm (_id integer primary key autoincrement ,"
			+ "visitorid integer not null,sessionid integer not null);";
	public static final String DBTBL = "parm";
	/**
	 * Raising this runs onUpgrade, which renames the table to parmBKP and creates an empty one.
	 * The stored visitor and session ids are then gone until createParm adds a row.
	 */
	public static final int DBVERSION = 4;

	public static final String DBKEYID = "_id";
	public static final String DBVISID = "visitorid";
	public static final String DBSESID = "sessionid";

	/**
	 * Starting values for a new row; the first incrParmSessionId after createParm returns 1.
	 */
	public static final int DBVISID_DEF = 0;
	public static final int DBSESID_DEF = 0;

	public final Context mContext;

	public DatabaseHelper mDbHelper;
	public SQLiteDatabase mDb;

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
				Utility.zlogD(TAG, String.format("Upgrading Db.Table(%s.%s) from version %s to %s", DBNAME, DBTBL, oldVersion, newVersion));
			}
			// Any earlier backup is dropped first so the rename cannot collide. Each step logs its
			// own failure, and the next step still runs.
			try {
				db.execSQL("DROP TABLE IF EXISTS " + DBTBL + "BKP");
			} catch (SQLException e) {
				Utility.zlogE(TAG, String.format("DROP TABLE IF EXISTS %sBKP failed:", DBTBL), e);
			}
			try {
				db.execSQL("ALTER TABLE " + DBTBL + " RENAME TO " + DBTBL + "BKP");
			} catch (SQLException e) {
				Utility.zlogE(TAG, String.format("ALTER TABLE %s RENAME TO %sBKP failed:", DBTBL, DBTBL), e);
			}
			try {
				onCreate(db);
			} catch (SQLException e) {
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
	public DbParm(Context context) {
		this.mContext = context;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance of the database. If it
	 * cannot be created, throw an exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	@Override
	public DbParm open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	@Override
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Delete the Parm table.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteParm() {
		// Returns false when the table was already empty.
		return mDb.delete(DBTBL, null, null) > 0;
	}

	/**
	 * Create a new Parm row with default visitorId and sessionId. If the Parm is successfully created
	 * return the new rowId for that object, otherwise return a -1 to indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	@Override
	public long createParm() {
		ContentValues initialValues = new ContentValues();
		initialValues.put(DBVISID, DBVISID_DEF);
		initialValues.put(DBSESID, DBSESID_DEF);
		// Every call adds a row, while the other methods read and write only _id=1. With
		// AUTOINCREMENT, a row added after deleteParm gets a higher _id, never 1.
		return mDb.insert(DBTBL, null, initialValues);
	}

	/**
	 * Modification of Parm visitorId
	 * 
	 * @param visitorId
	 *            the new visitorId
	 * @return true if the row was successfully updated, false otherwise
	 */
	@Override
	public boolean updateParmVisitorId(long visitorId) {
		ContentValues args = new ContentValues();
		args.put(DBVISID, visitorId);
		// Returns false when row 1 does not exist.
		return mDb.update(DBTBL, args, "_id=1", null) > 0;
	}

	/**
	 * Obtain the current visitorId
	 * 
	 * @return the visitorId stored in the database, or null if there is none
	 */
	@Override
	public Long fetchParmVisitorId() {
		// Returns null when row 1 is missing, so a stored 0 stays distinguishable from no row.
		Cursor cur = mDb.query(true, DBTBL, new String[] { DBVISID }, "_id=1", null, null, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			int visIdx = cur.getColumnIndexOrThrow(DBVISID);
			long retVisid = cur.getLong(visIdx);
			cur.close();
			return retVisid;
		}
		if (cur != null) {
			cur.close();
		}
		return null;
	}

	/**
	 * Increment the current sessionId, (increments sessionId stored in table)
	 * 
	 * @return the new sessionId, or -1 if there is no row
	 */
	@Override
	public long incrParmSessionId() {
		long newsesid = -1;
		Cursor cur = mDb.query(true, DBTBL, new String[] { DBSESID }, "_id=1", null, null, null, null, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			int sesIdx = cur.getColumnIndexOrThrow(DBSESID);
			// A stored 4 becomes 5, which is written back and returned.
			newsesid = cur.getLong(sesIdx) + 1;
			ContentValues args = new ContentValues();
			args.put(DBSESID, newsesid);
			int r = mDb.update(DBTBL, args, "_id=1", null);
			// newsesid is returned even when this update did not change exactly one row; only the
			// log shows it.
			if (r == 1) {
				if (Global.DEBUG) {
					Utility.zlogD(TAG, String.format("incrParmSessionId rowId: %s SessionId: %s", 1, newsesid));
				}
			} else {
				Utility.zlogE(TAG, "incrParmSessionId failed update.return:" + r);
			}
			cur.close();
		} else if (cur != null) {
			cur.close();
		}
		return newsesid;
	}
}
