package com.elnetec.apm.uem.mobile.android.db;

import com.elnetec.apm.uem.mobile.android.Core;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.LinkedList;

/**
 * Takes event records from their producers and writes them to Core's event database in batches on
 * its own thread, so that saving an event does not wait for the database.
 * <P>
 * <B>Singleton</B>
 * </P>
 */
public final class DatabaseWriteQueue
{
    public static final String TAG = Global.LOG_PREFIX + DatabaseWriteQueue.class;

    public static final DatabaseWriteQueue theInstance = new DatabaseWriteQueue();

    /**
     * One event row: the segment prefix (sObvc), the event data (sOa) and the session it belongs to.
     */
    public static class DatabaseRecord
    {
        public final String sObvc;
        public final String sOa;
        public final Long sessionId;

        public DatabaseRecord(String sObvc, String sOa, Long sessionId)
        {
            this.sObvc = sObvc;
            this.sOa = sOa;
            this.sessionId = sessionId;
        }
    }

    public final LinkedList<DatabaseRecord> queue = new LinkedList<DatabaseRecord>();
    /**
     * The running consumer thread, null while stopped. A consumer that is no longer this one ends.
     */
    public volatile Thread consumer = null;

    public static DatabaseWriteQueue getInstance()
    {
        return theInstance;
    }

    public void accept(DatabaseRecord record)
    {
        synchronized (queue) {
            queue.add(record);
            queue.notifyAll();
        }
    }

    /**
     * Starts a consumer thread unless one is running.
     */
    public synchronized void start()
    {
        if (consumer != null) {
            return;
        }
        consumer = new Thread("DatabaseWriteQueue") {
            @Override
            public void run() {
                while (consumer == this) {
                    synchronized (queue) {
                        while (consumer == this && queue.isEmpty()) {
                            try {
                                queue.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                    flushQueue();
                }
            }
        };
        consumer.start();
    }

    /**
     * Stops the consumer thread. Records still queued are written by the next flushQueue.
     */
    public synchronized void stopThread()
    {
        consumer = null;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Writes every queued record now. Taking the records and writing them happen under the event
     * database's lock, so a caller that holds it next sees every record accepted before.
     */
    public void flushQueue()
    {
        IDatabaseEvent db = Core.mDbEvt;
        if (db == null) {
            return;
        }
        synchronized (db) {
            LinkedList<DatabaseRecord> batch;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                batch = new LinkedList<DatabaseRecord>(queue);
                queue.clear();
            }
            if (Global.DEBUG) Utility.zlogD(TAG, "Writing " + batch.size() + " records");
            db.insertBatch(batch);
        }
    }
}
