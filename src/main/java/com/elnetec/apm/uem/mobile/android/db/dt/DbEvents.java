/*
 * Stores monitoring event rows in a local SQLite table, each holding a session id, two text values
 * and a creation time in seconds. A nested SQLiteOpenHelper creates the table and, on a version
 * change, moves the old table aside; open() builds the helper and keeps the writable connection in
 * mDb, which every insert, query, update and delete method uses, so open() must come first.
 * insertBatch opens and closes the connection itself inside one transaction. The cleanup methods
 * delete whole sessions at once, either those with an event older than a given time or the one
 * holding a given row id.
 */
package com.elnetec.apm.uem.mobile.android.db.dt;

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

public class DbEvents implements IDatabaseEvent
{
    public static final String TAG = Global.LOG_PREFIX + DbEvents.class;

    /**
     * Column names; the getters at the end of the class hand them out so readers of a cursor from
     * fetchEvents can look up column indexes.
     */
    public static final String DBKEYID = "Id";
    public static final String DBSESID = "Sess";
    public static final String DBOBCV = "Obcv";
    public static final String DBOA = "Oa";
    public static final String DBCDATE = "Cts";
    public static final String DBTBL = "Events";
    public static final String DBNAME = "GmDb";
    /**
     * Raising this number makes the helper call onUpgrade on databases created with a lower
     * version.
     */
    public static final int    DBVERSION = 5;

    public static final String DATABASE_CREATE = "create table " + DBTBL + " ("
            + DBKEYID + " integer primary key autoincrement, "
            + DBSESID + " integer not null,"
            + DBOBCV + " string not null,"
            + DBOA + " string not null,"
            + DBCDATE + " integer not null);";

    public final Context mContext;

    /**
     * Both are set only by open(); until then they are null and every database method would throw.
     */
    public DatabaseHelper mDbHelper;
    public SQLiteDatabase mDb;

    public static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            super(context, DBNAME, null, DBVERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Existing rows end up in the EventsBKP table and are not copied into the new one, so
         * after an upgrade the Events table starts empty. Each step logs its own failure and the
         * next step still runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if (Global.DEBUG)
            {
                Utility.zlogD(TAG, String.format("Upgrading Db.Table(%s.%s) from version %s to %s.", DBNAME, DBTBL, oldVersion, newVersion));
            }
            try
            {
                // Removes the backup left by an earlier upgrade so the rename below does not
                // collide with an existing table name.
                db.execSQL("DROP TABLE IF EXISTS " + DBTBL + "BKP");
            }
            catch (SQLiteException ex)
            {
                Utility.zlogE(TAG, String.format("DROP TABLE IF EXISTS %sBKP failed",DBTBL), ex);
            }
            try
            {
                db.execSQL("ALTER TABLE " + DBTBL + " RENAME TO " + DBTBL + "BKP");
            }
            catch (SQLiteException ex)
            {
                Utility.zlogE(TAG, String.format("ALTER TABLE %s RENAME TO %sBKP failed",DBTBL, DBTBL), ex);
            }
            try
            {
                // Add new table
                onCreate(db);
            }
            catch (SQLiteException ex)
            {
                Utility.zlogE(TAG, DATABASE_CREATE + "failed:", ex);
            }
        }
    }

    public DbEvents(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * Opens a writable connection to the database.
     */
    @Override
    public DbEvents open()
    {
	   mDbHelper = new DatabaseHelper(mContext);
	   mDb = mDbHelper.getWritableDatabase();
       return this;
    }

    @Override
    public void close()
    {
        mDbHelper.close();
    }


    /**
     * Cts is stored in whole seconds: for example 12,345 ms gives 12. The result is
     * SQLiteDatabase.insert's value, the new row id or -1 on error.
     */
    public long createEvents(String sObcv, String sOa, Long sessionId)
    {
        Long cDate = System.currentTimeMillis()/1000;
        ContentValues initialValues = new ContentValues();
        initialValues.put(DBSESID, sessionId);
        initialValues.put(DBOBCV, sObcv);
        initialValues.put(DBOA, sOa);
        initialValues.put(DBCDATE, cDate);
        return mDb.insert(DBTBL, null, initialValues);
    }

    public boolean deleteEvents()
    {
        // Returns true only if at least one row was removed; an empty table gives false.
        return mDb.delete(DBTBL, null, null) > 0;
    }

    @Override
    public boolean deleteEvents(long rowId)
    {
        // The row id is written into the where clause as a number, so exactly the row with that Id
        // is matched, or none.
        return mDb.delete(DBTBL, DBKEYID + "=" + rowId, null) > 0;
    }

    @Override
    public Cursor fetchEvents()
    {
        // Distinct query of every column of every row with no ordering; the cursor is left on its
        // first row and the caller must close it.
        Cursor mCursor = mDb.query(true, DBTBL,
                    new String[] {DBKEYID, DBSESID, DBOBCV, DBOA, DBCDATE},
                    null, null, null, null, null, null);
        if (null != mCursor)
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public String[] fetchEventsData(long rowId)
    {
        // Looks up one row by Id and returns its Obcv and Oa values in that order in a two-element
        // array; the cursor is closed here.
        Cursor mCursor = mDb.query(true, DBTBL,
                new String[] {DBOBCV, DBOA},
                DBKEYID + "=" + rowId, null, null, null, null, null);
        String[] mRet = null;

        if (null != mCursor)
        {
            mCursor.moveToFirst();
            int iObcv = mCursor.getColumnIndexOrThrow(DBOBCV);
            int iOa = mCursor.getColumnIndexOrThrow(DBOA);
            mRet = new String[2];
            mRet[0] = mCursor.getString(iObcv);
            mRet[1] = mCursor.getString(iOa);
            mCursor.close();
        }

        return mRet;
    }

    // update the Obcv and Oa of an event
    public boolean updateEvents(long rowId, String sObcv, String sOa){
        ContentValues args = new ContentValues();
        args.put(DBOBCV, sObcv);
        args.put(DBOA, sOa);
        // return the update execution result.
        return mDb.update(DBTBL, args, DBKEYID + "=" + rowId, null) > 0;
    }

    @Override
    public int cleanupEventsDate(long endDate)
    {
        // The subquery collects the ids of sessions that have any event with Cts before endDate,
        // and the delete removes every row of those sessions. Example: session 7 has events at Cts
        // 100 and 500 and endDate is 200, so both rows are deleted, not only the older one.
        String where = DBSESID +" in (select " + DBSESID +" from " + DBTBL + " where" +
                " ("+ DBCDATE +" < \"" + endDate + "\")"+
                " group by " +
                DBSESID + " )";
        // Stays -1 when the delete throws, so callers can tell a failure from a delete of zero
        // rows.
        int rowCnt = -1;
        try
        {
            rowCnt = mDb.delete(DBTBL, where,null);
        }
        catch (SQLiteException ex)
        {
            Utility.zlogE(TAG, String.format("cleanupEvents where: %s failedSQLiteEx:", where), ex);
        }
        catch (IllegalStateException ex)
        {
            Utility.zlogE(TAG, String.format("cleanupEvents where: %s failedIllegalStateEx:", where), ex);
        }
        if(Global.DEBUG) Utility.zlogD(TAG, "cleanupEvents After purge Rows Deleted:" + rowCnt);
        return rowCnt;
    }

    // remove all events of the session that holds the given event id
    @Override
    public void cleanupEventsId(long id)
    {
        // id is matched against the event row Id. The whole session holding that row is
        // removed. Nothing is deleted if no row has that Id.
        String where = DBSESID +" in (select " + DBSESID +" from " + DBTBL + " where" +
                " ("+ DBKEYID +" =" + id + ")"+
                " group by " +
                DBSESID + " )";
        // The count only reaches the debug log; the method returns nothing, and a failed delete
        // shows as -1 there.
        int rowCnt = -1;
        try
        {
            rowCnt = mDb.delete(DBTBL, where, null);
        }
        catch (SQLiteException ex)
        {
            Utility.zlogE(TAG, String.format("cleanupEvents where: %s failed:", where), ex);
        }
        if(Global.DEBUG) Utility.zlogD(TAG, "cleanupEvents After purge Rows Deleted:" + rowCnt);
    }
    
    // return the row count of the table.
    @Override
    public int cleanupEventsRowCnt()
    {
        int iCnt = 0;
        try
        {
            // count(*) always yields one value, read with simpleQueryForLong; 0 is returned if an
            // IllegalStateException is thrown.
            final SQLiteStatement gpCnt = mDb .compileStatement("select count(*) from " + DBTBL);
            iCnt = (int)gpCnt.simpleQueryForLong();
            gpCnt.close();
        }
        catch (IllegalStateException ex)
        {
            Utility.zlogE(TAG, "cleanupEventsRowCnt failed: " + ex);
        }
        return iCnt;
    }

    @Override
    public void insertBatch(LinkedList<DatabaseWriteQueue.DatabaseRecord> records)
    {
        Iterator<DatabaseWriteQueue.DatabaseRecord>itr = records.iterator();
        // Locks on this instance so two batches on the same object cannot interleave their open,
        // transaction and close.
        synchronized (this)
        {
            try
            {
                this.open();
                // Rows become permanent only when the loop finishes and setTransactionSuccessful
                // runs; any exception skips it, so endTransaction rolls back the whole batch.
                mDb.beginTransaction();

                while(itr.hasNext())
                {
                    DatabaseWriteQueue.DatabaseRecord newRecord = itr.next();
                    // The timestamp is taken per record when it is written here, not when the
                    // record was queued.
                    Long cDate = System.currentTimeMillis()/1000;
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(DBSESID, newRecord.sessionId);
                    initialValues.put(DBOBCV, newRecord.sObvc);
                    initialValues.put(DBOA, newRecord.sOa);
                    initialValues.put(DBCDATE, cDate);
                    mDb.insert(DBTBL, null, initialValues);
                }
                mDb.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                Utility.zlogE(TAG, "Error inserting batch record into database.", ex);
            }
            finally
            {
                mDb.endTransaction();
                // Closes the helper, so the connection kept in mDb by any earlier open() is no
                // longer usable; other methods need open() again afterwards.
                this.close();
            }
        }
    }

    @Override
    public String getDbkeyid()
    {
        return DBKEYID;
    }

    @Override
    public String getDbsesid()
    {
        return DBSESID;
    }

    @Override
    public String getDbobcv()
    {
        return DBOBCV;
    }

    @Override
    public String getDboa()
    {
        return DBOA;
    }

    @Override
    public String getDbcdate()
    {
        return DBCDATE;
    }
}
