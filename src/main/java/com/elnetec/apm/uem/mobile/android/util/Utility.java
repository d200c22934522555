package com.elnetec.apm.uem.mobile.android.util;

import android.util.Log;

import com.elnetec.apm.uem.mobile.android.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logging, value parsing and stream helpers shared by the agent.
 */
public final class Utility {

    public static final String TAG = Global.LOG_PREFIX + Utility.class.getSimpleName();

    /**
     * Dates the server sends (the premium expiry in "date;url") and the agent stores.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Names longer than this are cut; the premium edition allows longer names.
     */
    public static final int MAX_NAME_LEN = 100;
    public static final int MAX_NAME_LEN_PREMIUM = 250;

    public static AtomicInteger eventSeqNum = new AtomicInteger(0);

    public static void zlogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void zlogD(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void zlogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void zlogE(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void zlogW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void zlogI(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * @return the value, or null when it is not a number or lies outside min..max (both included)
     */
    public static Integer parseInt(String name, String value, int min, int max) {
        try {
            int i = Integer.parseInt(value.trim());
            if (i >= min && i <= max) {
                return i;
            }
            zlogW(TAG, String.format("%s: %s is outside %s..%s", name, value, min, max));
        } catch (Exception e) {
            zlogW(TAG, String.format("%s: %s is not an integer", name, value));
        }
        return null;
    }

    /**
     * @return the value, or null when it is not a number or lies outside min..max (both included)
     */
    public static Float parseFloat(String name, String value, float min, float max) {
        try {
            float f = Float.parseFloat(value.trim());
            if (f >= min && f <= max) {
                return f;
            }
            zlogW(TAG, String.format("%s: %s is outside %s..%s", name, value, min, max));
        } catch (Exception e) {
            zlogW(TAG, String.format("%s: %s is not a number", name, value));
        }
        return null;
    }

    public static DateFormat getDateFormatter() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setLenient(false);
        return format;
    }

    /**
     * @return the date, or null when the text is not in DATE_FORMAT
     */
    public static Date parseDate(String date) {
        try {
            return getDateFormatter().parse(date.trim());
        } catch (Exception e) {
            zlogW(TAG, "Invalid date: " + date);
            return null;
        }
    }

    /**
     * @return 0 when the date lies ahead, 1 when it has passed, -1 when it cannot be parsed
     */
    public static int isInThePast(String date) {
        Date d = parseDate(date);
        if (d == null) {
            return -1;
        }
        return d.before(new Date()) ? 1 : 0;
    }

    public static int getEventSeqNum() {
        return eventSeqNum.incrementAndGet();
    }

    public static void resetEventSeqNum() {
        eventSeqNum.set(0);
    }

    /**
     * Trims the name, turns line breaks and tabs into spaces and cuts it to the edition's length.
     */
    public static String trimAndFilterEventName(String name, boolean premium) {
        if (name == null) {
            return null;
        }
        String s = name.replaceAll("[\\r\\n\\t]", " ").trim();
        int max = premium ? MAX_NAME_LEN_PREMIUM : MAX_NAME_LEN;
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static byte[] readFile(File file) throws IOException {
        return readStream(new FileInputStream(file));
    }
}
