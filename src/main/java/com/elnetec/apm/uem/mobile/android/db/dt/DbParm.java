/*
 * Keeps a visitor id and a session counter in a single-row SQLite table of its own database.
 * open() creates the helper and the writable connection in mDb, which all other methods use, so it
 * must be called first. createParm inserts the row with both values 0, and every reader and
 * updater then addresses the row with _id 1, the id AUTOINCREMENT gives the first row of a new
 * table. When that row is missing, fetchParmVisitorId returns null, incrParmSessionId returns -1
 * and updateParmVisitorId returns false.
 */
package com.elnetec.apm.uem.mobile.android.db.dt;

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
 * Get or set database parameters
 */
public class DbParm implements IDatabaseParm
{
    public static final String TAG = Global.LOG_PREFIX + DbParm.class;

    public static final String DBKEYID = "_id";
    public static final String DBVISID = "visitorid";
    public static final String DBSESID = "sessionid";
    /**
     * Starting values that createParm writes for both columns.
     */
    public static final int DBVISID_DEF = 0;
    public static final int DBSESID_DEF = 0;

    public static final String DBTBL = "parm";
    public static final String DBNAME = "GmDbP";
    /**
     * Raising this number makes the helper call onUpgrade on databases created with a lower
     * version.
     */
    public static final int DBVERSION = 4;

    public static final String DATABASE_CREATE = "create table " + DBTBL + " ("
            + DBKEYID + " integer primary key autoincrement ,"
            + DBVISID + " integer not null,"
            + DBSESID + " integer not null);";

    public final Context mContext;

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
         * The old table is renamed to parmBKP and an empty one is created, so after an upgrade row
         * 1 is absent until createParm runs again, and the stored ids are not carried over.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if (Global.DEBUG)
            {
                Utility.zlogD(TAG, String.format("Upgrading Db.Table(%s.%s) from version %s to %s", DBNAME, DBTBL, oldVersion, newVersion));
            }
            try
            {
                db.execSQL("DROP TABLE IF EXISTS " + DBTBL + "BKP");
            }
            catch (SQLException ex)
            {
                Utility.zlogE(TAG, String.format("DROP TABLE IF EXISTS %sBKP failed:",DBTBL), ex);
            }
            try
            {
                db.execSQL("ALTER TABLE " + DBTBL + " RENAME TO " + DBTBL + "BKP");
            }
            catch (SQLException ex)
            {
                Utility.zlogE(TAG, String.format("ALTER TABLE %s RENAME TO %sBKP failed:",DBTBL, DBTBL), ex);
            }
            try
            {
            // Add new table
            onCreate(db);
            }
            catch (SQLException ex)
            {
                Utility.zlogE(TAG, DATABASE_CREATE + "failed:", ex);
            }
        }
    }

    public DbParm(Context ctx)
    {
        mContext = ctx;
    }


    /**
     * Opens a writable connection to the database.
     */
    @Override
    public DbParm open()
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

    // create the parameter row with default ids
    @Override
    public long createParm()
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DBVISID, DBVISID_DEF);
        initialValues.put(DBSESID, DBSESID_DEF);
        return mDb.insert(DBTBL, null, initialValues);
    }

    // delete all parameter rows
    public boolean deleteParm()
    {
        return mDb.delete(DBTBL, null, null) > 0;
    }

    // fetch the visitor id of the parameter row
    @Override
    public Long fetchParmVisitorId()
    {
        // Distinct query on row 1 only; the cursor is closed on both branches, and null is
        // returned when the row does not exist.
        Cursor pCursor = mDb.query(true, DBTBL,
                new String[]{DBVISID},
                DBKEYID + "=" + "1", null, null, null, null, null);
        Long mRet = null;
        if (null != pCursor && pCursor.getCount() > 0)
        {
            pCursor.moveToFirst();
            mRet = pCursor.getLong(pCursor.getColumnIndexOrThrow(DBVISID));
            pCursor.close();
        }
        else if (null != pCursor)
        {
            pCursor.close();
        }
        return mRet;
    }

    @Override
    public long incrParmSessionId()
    {
        // Stays -1 when row 1 is missing, so no session id is issued.
        long iRet = -1;
        Cursor pCursor = mDb.query(true, DBTBL,
                new String[]{DBSESID},
                DBKEYID + "=" + "1", null, null, null, null, null);
        if (null != pCursor && pCursor.getCount() > 0)
        {
            pCursor.moveToFirst();
            iRet = pCursor.getLong(pCursor.getColumnIndexOrThrow(DBSESID));
            // Read, increment, write back: a stored 4 becomes 5, which is written and returned.
            iRet++;

            ContentValues args = new ContentValues();
            args.put(DBSESID, iRet);
            // Exactly one updated row counts as success; any other count is only logged, and the
            // incremented value is still returned.
            int iRtn = mDb.update(DBTBL, args, DBKEYID + "=1", null);
            if (1 == iRtn)
            {
                if (Global.DEBUG) Utility.zlogD(TAG, String.format("incrParmSessionId rowId: %s SessionId: %s", 1, iRet));
            }
            else
            {
                Utility.zlogE(TAG, "incrParmSessionId failed update.return:" + iRtn);
            }
            pCursor.close();
        }
        else if (null != pCursor)
        {
            pCursor.close();
        }
        return iRet;
    }

    // update the visitor id
    @Override
    public boolean updateParmVisitorId(long iVisId)
    {
        // Updates row 1 only and inserts nothing, so it returns false if createParm has not been
        // run.
        ContentValues args = new ContentValues();
        args.put(DBVISID, iVisId);

        // return the update execution result.
        return mDb.update(DBTBL, args, DBKEYID + "=" + "1", null) > 0;
    }
}
