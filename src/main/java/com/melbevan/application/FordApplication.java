/*
 * Tracks which activity is in the foreground and shows or hides a shared notification popup to
 * match. onCreate registers this object for activity lifecycle callbacks, sets the I18nFacade and
 * LocalStorage singletons, and builds the NotificationPopup window with three notification slots.
 * The resume and pause callbacks keep a count of resumed activities and a reference to the current
 * one. Each pause schedules a check 200 ms later, which hides the popup only if no activity has
 * resumed by then. Destroying the CordovaApp activity while no activity is resumed ends the
 * process.
 */
package com.melbevan.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.cache.StationCache;
import app.notification.model.LocalStorage;
import app.core.strings.I18nFacade;
import app.core.strings.NotificationPopup;
import app.util.text.builder.HtmlTextFormatter;

import com.melbevan.mfm.CordovaApp;
import com.melbevan.mfm.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class FordApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Incremented on resume and decremented on pause, so it is above zero while some activity is
     * in the foreground; the delayed pause check and onActivityDestroyed both read it.
     */
    public int resumedActivityCount = 0;
    /**
     * Cleared on pause only when the pausing activity is still this one, so a late pause of an
     * older activity does not clear a newer one.
     */
    public Activity currentActivity = null;

    @Override
    public void onActivityResumed(Activity activity)
    {
        logActivityEvent("onActivityResumed", activity);

        resumedActivityCount++;
        currentActivity = activity;

        // Any activity whose simple class name begins with "Pin" hides the popup; every other
        // activity turns automatic display back on and triggers a notification refresh.
        if (activity.getClass().getSimpleName().startsWith("Pin"))
        {
            // Don't show notifications when asking for PIN.
            NotificationPopup.getInstance().dismiss();
        }
        else
        {
            // Show notifications for any other Activity.
            NotificationPopup.getInstance().autoShow = true;

            StationCache.getInstance().refreshNotifications();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        final Context context = getApplicationContext();

        // Both singletons are set before any activity starts, so activity code can rely on them;
        // each is built from the application context.
        I18nFacade.instance = new I18nFacade(context);
        LocalStorage.instance = new LocalStorage(context);

        {
            NotificationPopup popup = NotificationPopup.getInstance();
            popup.application = this;

            final int displayWidth = getResources().getDisplayMetrics().widthPixels;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            popup.anchorView = inflater.inflate(R.layout.notification_dialog, null);

            popup.anchorView
                    .measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            final int popupHeight = popup.anchorView.getMeasuredHeight();
            popup.popupWindow = new PopupWindow(popup.anchorView, displayWidth, popupHeight);

            popup.notificationViews = new ArrayList<View>(3);

            // Finds three slot views by the resource names built from "notification" and the
            // numbers 1 to 3, stores them at list positions 0 to 2, and hides each one. The layout
            // must define all three ids, because a missing id leaves child null before
            // setVisibility runs.
            for (int index = 0; index < 3; index++)
            {
                final int notificationIdIndex = index + 1;
                final String notificationName = HtmlTextFormatter.concat("notification", notificationIdIndex);
                final int notificationId = getResources().getIdentifier(notificationName, "id", getPackageName());

                final View child = popup.anchorView.findViewById(notificationId);
                popup.notificationViews.add(index, child);
                child.setVisibility(View.GONE);
            }

            // On versions below N_MR1 only, the window type is set to TYPE_TOAST by scanning
            // PopupWindow's public methods for setWindowLayoutType and invoking it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            {
                for (Method method : PopupWindow.class.getMethods())
                {
                    if (method.getName().equals("setWindowLayoutType"))
                    {
                        try
                        {
                            method.invoke(popup.popupWindow, WindowManager.LayoutParams.TYPE_TOAST);
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
        }
    }

    public final void logActivityEvent(String eventName, Activity activity)
    {
        activity.getClass().getSimpleName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        logActivityEvent("onActivityCreated", activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        logActivityEvent("onActivityDestroyed", activity);

        if (activity instanceof CordovaApp && resumedActivityCount <= 0)
        {
            System.exit(0); // ...after killing the Cordova Activity, we need to kill the application.
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        logActivityEvent("onActivityPaused", activity);

        resumedActivityCount--;

        if (activity == currentActivity)
        {
            currentActivity = null; // Clear it out.
        }

        // The delay covers a switch between activities. When A pauses the count drops to 0, and if
        // B resumes within 200 ms it is back at 1, so run sees a positive count and leaves the
        // popup alone.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (resumedActivityCount <= 0)
                {
                    NotificationPopup.getInstance().dismiss();
                    NotificationPopup.getInstance().autoShow = false;
                }
            }
        }, 200);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        logActivityEvent("onActivitySaveInstanceState", activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        logActivityEvent("onActivityStarted", activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        logActivityEvent("onActivityStopped", activity);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();

        NotificationPopup.getInstance().dismiss();
    }
}
