/*
 * Collects device, network and application figures into the public fields of one shared instance,
 * which segment code reads. updateBasicMetrics fills the values that rarely change (language, GMT
 * offset, carrier, root state), and the root check runs only once per process. updateCommonMetrics
 * refreshes connection, screen, battery, memory and process count. Both methods read the context
 * from AdkSettings, and while it is null the context-based fields keep their previous or initial
 * values. isWiFiConnection re-reads the connection before it answers, and updateSignalStrength
 * only stores a value supplied by its caller.
 */
package com.elnetec.apm.uem.mobile.android.metrics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.RootDetector;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device, network and application figures that the segments report. The context is the one
 * AdkSettings holds.
 * <P>
 * <B>Singleton</B>
 * </P>
 */
public final class AndroidMetrics
{
    public static final String TAG = Global.LOG_PREFIX + AndroidMetrics.class;
    public static final String OFFLINE = "offline";
    public static final String WIFI = "wifi";
    public static final String MOBILE = "mobile";

    public static final AndroidMetrics theInstance = new AndroidMetrics();

    /**
     * Never null: CommonSegment builds its message while holding this object's monitor.
     */
    public String connectionType = OFFLINE;
    public String networkProtocol = "";
    /**
     * Initial value, kept until updateSignalStrength stores a reading; nothing in this class
     * measures it.
     */
    public int networkSignalStrength = -200;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int deviceOrientation = 0;
    /**
     * -1 means unknown; it is also written back when the battery intent carries no usable level or
     * scale.
     */
    public int batteryStrength = -1;
    public int numOfAppsExecuting = 0;
    public int deviceMemoryFreePercent = 0;
    public long deviceMemorySize = 0;
    public String operatingSystem = "Android " + Build.VERSION.RELEASE;
    /**
     * SUPPORTED_ABIS lists the ABIs in order of preference, so the first entry is the primary one;
     * the field is empty when the list is empty.
     */
    public String cpuInformation = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    public String modelId = Build.MODEL;
    public String manufacturer = Build.MANUFACTURER;
    public String deviceType = "phone";
    public String userLang = "";
    public String timeOffsetGMT = "";
    public String deviceCarrier = "";
    public boolean deviceRooted = false;
    public boolean rootChecked = false;

    public static AndroidMetrics getInstance()
    {
        return theInstance;
    }

    private Context context()
    {
        return AdkSettings.getInstance().getContext();
    }

    /**
     * Language, time zone offset, carrier and root state.
     */
    public void updateBasicMetrics()
    {
        userLang = Locale.getDefault().toString();
        // getOffset at the current instant includes daylight saving. For example, -330 minutes
        // gives abs 330, 330 / 60 = 5 and 330 % 60 = 30, so the result is "-05:30"; 60 minutes
        // gives "+01:00".
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        timeOffsetGMT = String.format(Locale.US, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
                Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
        // Root detection runs once; later calls reuse deviceRooted.
        if (!rootChecked) {
            deviceRooted = RootDetector.isDeviceRooted();
            rootChecked = true;
        }
        Context ctx = context();
        if (ctx == null) {
            return;
        }
        // A SecurityException leaves deviceCarrier at its last value; a null operator name becomes
        // an empty string.
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = (tm != null) ? tm.getNetworkOperatorName() : null;
            deviceCarrier = (carrier != null) ? carrier : "";
        } catch (SecurityException e) {
            Utility.zlogE(TAG, "No access to the carrier", e);
        }
    }

    /**
     * Connection, screen, battery, memory and running processes.
     */
    public void updateCommonMetrics()
    {
        Context ctx = context();
        if (ctx == null) {
            return;
        }
        updateConnection(ctx);

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        deviceOrientation = ctx.getResources().getConfiguration().orientation;
        // Size classes LARGE and XLARGE count as tablet, and SMALL and NORMAL as phone.
        deviceType = (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";

        // Registering a null receiver for the sticky battery broadcast returns the latest battery
        // intent without subscribing. For example, level 45 and scale 50 give 45 * 100 / 50 = 90.
        Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryStrength = (level >= 0 && scale > 0) ? (level * 100 / scale) : -1;
        }

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            deviceMemorySize = mi.totalMem;
            // Multiplying before dividing keeps integer precision: 1.5 GB available of 4 GB gives
            // 150 / 4 = 37 after truncation; a total of 0 yields 0.
            deviceMemoryFreePercent = mi.totalMem > 0 ? (int) (mi.availMem * 100 / mi.totalMem) : 0;
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            numOfAppsExecuting = (processes != null) ? processes.size() : 0;
        }
    }

    private void updateConnection(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // No active network, or one that is not connected, counts as offline.
        if (ni == null || !ni.isConnected()) {
            connectionType = OFFLINE;
            networkProtocol = "";
        } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            connectionType = WIFI;
            networkProtocol = "802.11";
        } else {
            connectionType = MOBILE;
            // The subtype name of the mobile network, such as LTE, or empty when it has none.
            networkProtocol = ni.getSubtypeName() != null ? ni.getSubtypeName() : "";
        }
    }

    public boolean isWiFiConnection()
    {
        Context ctx = context();
        if (ctx != null) {
            updateConnection(ctx);
        }
        return WIFI.equals(connectionType);
    }

    public void updateSignalStrength(int signalStrengthInDbm)
    {
        networkSignalStrength = signalStrengthInDbm;
    }
}
