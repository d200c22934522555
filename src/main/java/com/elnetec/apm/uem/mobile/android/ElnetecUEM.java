package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.location.Location;

import com.elnetec.apm.uem.mobile.android.crash.CrashListener;

import java.security.KeyStore;

import org.apache.http.HttpRequest;

/**
 * The public interface of the agent.
 */
public final class ElnetecUEM
{
    public static final String TAG = Global.LOG_PREFIX + ElnetecUEM.class;

    /**
     * Header that carries the request tag to the server.
     */
    public static final String REQUEST_TAG_HEADER = "x-dynaTrace";

    /**
     * Starts the agent and its crash capture.
     *
     * @return 2 upon success, 1 if the databases are unavailable, -5 for an invalid application id
     *         or server URL
     */
    public static int startup(Context context, String appId, String serverUrl, boolean anyCert, KeyStore keyStore)
    {
        int rc = Core.startup(context, appId, serverUrl, anyCert, keyStore);
        if (rc == 2) {
            CrashHandler.install();
        }
        return rc;
    }

    /**
     * @return 2 while capturing, 1 while UEM is inactive, -1 before startup
     */
    public static int uemCaptureStatus()
    {
        if (!Core.coreIsReady()) {
            return -1;
        }
        return Core.getUemState();
    }

    public static UemAction enterAction(String actionName)
    {
        return UemAction.enterAction(actionName);
    }

    public static UemAction enterAction(String actionName, UemAction parentAction)
    {
        return UemAction.enterAction(actionName, parentAction);
    }

    /**
     * Reports an error outside of any action.
     */
    public static int reportError(String errorName, int errorCode)
    {
        int rc = uemCaptureStatus();
        if (rc != 2) {
            return rc;
        }
        Core.addEvent(errorName, 9, String.valueOf(errorCode), 0, null);
        return 2;
    }

    /**
     * Sends the stored events now.
     */
    public static void flushEvents()
    {
        Core.flushEvents();
    }

    public static int setGpsLocation(Location location)
    {
        int rc = uemCaptureStatus();
        if (rc != 2) {
            return rc;
        }
        return Core.setGpsLocation(location);
    }

    public static String getRequestTag()
    {
        return Core.getRequestTag();
    }

    public static String getRequestTagHeader()
    {
        return REQUEST_TAG_HEADER;
    }

    /**
     * @param request a request carrying the request tag in the header named by getRequestTagHeader
     */
    public static WebRequestTiming getWebRequestTiming(HttpRequest request)
    {
        return new WebRequestTiming(request);
    }

    /**
     * Default uncaught-exception handler: each crash goes to the agent's crash listener, then to
     * the handler that was installed before.
     */
    public static final class CrashHandler implements Thread.UncaughtExceptionHandler
    {
        public final Thread.UncaughtExceptionHandler previous;

        private CrashHandler(Thread.UncaughtExceptionHandler previous)
        {
            this.previous = previous;
        }

        static synchronized void install()
        {
            // crash reports are sent while this capture is installed
            Core.mInitialCrashSetting = true;
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            if (!(current instanceof CrashHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception)
        {
            try {
                CrashListener listener = Core.getCrashListener();
                listener.notifyCrash(thread, exception, System.currentTimeMillis());
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, exception);
                }
            }
        }
    }
}
