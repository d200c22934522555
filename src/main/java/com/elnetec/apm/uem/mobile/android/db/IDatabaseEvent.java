package com.elnetec.apm.uem.mobile.android.db;

import android.database.Cursor;

import java.util.LinkedList;

/**
 * The event store. Callers hold its monitor and wrap each use in open() / close().
 */
public interface IDatabaseEvent
{
    IDatabaseEvent open();

    void close();

    boolean deleteEvents(long rowId);

    Cursor fetchEvents();

    int cleanupEventsDate(long endDate);

    void cleanupEventsId(long id);

    int cleanupEventsRowCnt();

    void insertBatch(LinkedList<DatabaseWriteQueue.DatabaseRecord> records);

    String getDbkeyid();

    String getDbsesid();

    String getDbobcv();

    String getDboa();

    String getDbcdate();
}
