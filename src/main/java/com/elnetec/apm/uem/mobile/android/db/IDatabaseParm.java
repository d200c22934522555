package com.elnetec.apm.uem.mobile.android.db;

/**
 * The parameter store: visitor id and session counter. Callers hold its monitor and wrap each use
 * in open() / close().
 */
public interface IDatabaseParm
{
    IDatabaseParm open();

    void close();

    long createParm();

    Long fetchParmVisitorId();

    long incrParmSessionId();

    boolean updateParmVisitorId(long visitorId);
}
