/*
 * Chooses and builds the database backend at run time: each getter picks one of two class names by
 * the isRuxit flag, loads that class by reflection, looks up its constructor taking a Context and
 * calls it with the context held by AdkSettings. The three steps run in order in separate try
 * blocks, so a failure leaves a null that makes the next step throw, that throw is caught and
 * logged as well, and the caller ends up with null. The dt classes shown here only store the
 * context in their constructor, so open() must still be called on the result before use.
 */
package com.elnetec.apm.uem.mobile.android.db;

import android.content.Context;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.lang.reflect.Constructor;

/**
 * Dynamic loading of database classes.
 */
public class DatabaseHandler
{
    /**
     * Concatenating the Class object appends its toString, which is "class " followed by the full
     * class name.
     */
    public static final String TAG = Global.LOG_PREFIX + DatabaseHandler.class;

    /**
     * Full class names handed to Class.forName; they must match the package and class names
     * exactly, or the getters log an error and return null.
     */
    public static final String DT_EVENTS_DB = "com.elnetec.apm.uem.mobile.android.db.dt.DbEvents";
    public static final String RX_EVENTS_DB = "com.elnetec.apm.uem.mobile.android.db.rx.DbEvents";
    public static final String DT_PARM_DB = "com.elnetec.apm.uem.mobile.android.db.dt.DbParm";
    public static final String RX_PARM_DB = "com.elnetec.apm.uem.mobile.android.db.rx.DbParm";

    /**
     * Loads the events class by name: the rx variant when isRuxit is true, the dt variant
     * otherwise. Every failure, including a missing class, is logged and gives null.
     */
    static public IDatabaseEvent getEventDatabase(boolean isRuxit)
    {
        Class clazz = null;
        try
        {
            clazz = Class.forName(isRuxit ? RX_EVENTS_DB : DT_EVENTS_DB);
        }
        catch (Exception e)
        {
            Utility.zlogE(TAG, "Unable to load DB event class.", e);
        }

        Constructor ctor = null;
        try
        {
            // If loading failed, clazz is null and this call throws a NullPointerException, which
            // the catch below logs, leaving ctor null.
            ctor = clazz.getConstructor(Context.class);
        }
        catch (Exception e)
        {
            Utility.zlogE(TAG, "Unable to get constructor for DB event class.", e);
        }

        IDatabaseEvent dbe = null;
        try
        {
            // The instance is only created, not opened; the cast fails and is logged if the loaded
            // class does not implement IDatabaseEvent.
            dbe = (IDatabaseEvent)ctor.newInstance(AdkSettings.getInstance().getContext());
        }
        catch (Exception e)
        {
            Utility.zlogE(TAG, "Unable to instantiate DB event class.", e);
        }
        return dbe;
    }

    /**
     * Same three reflective steps as getEventDatabase for the parameter class, but the first catch
     * takes only ClassNotFoundException while the later steps catch any Exception.
     */
    static public IDatabaseParm getParmDatabase(boolean isRuxit)
    {
        Class clazz = null;
        try
        {
            clazz = Class.forName(isRuxit ? RX_PARM_DB : DT_PARM_DB);
        }
        catch (ClassNotFoundException e)
        {
            Utility.zlogE(TAG, "Unable to load DB parm class.", e);
        }

        Constructor ctor = null;
        try
        {
            ctor = clazz.getConstructor(Context.class);
        }
        catch (Exception e)
        {
            Utility.zlogE(TAG, "Unable to get constructor for DB parm class.", e);
        }

        IDatabaseParm dbe = null;
        try
        {
            dbe = (IDatabaseParm)ctor.newInstance(AdkSettings.getInstance().getContext());
        }
        catch (Exception e)
        {
            Utility.zlogE(TAG, "Unable to instantiate DB parm class.", e);
        }
        return dbe;
    }
}
