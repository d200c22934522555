/*
 * Static helpers that format dates, crop a bitmap, convert meter distances, switch the locale of a
 * Resources object and map zone codes to IANA time zone IDs. They keep no state, and each date
 * call builds its own SimpleDateFormat.
 */
package com.melbevan.cs.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.melbevan.cs.constants.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {


    /**
     * Parses date with inputFormat in the US locale and hands the Date to the other overload. A
     * mismatch becomes IllegalArgumentException carrying the ParseException. Parsing always uses
     * the device default zone, and so does formatting when no timeZone is given.
     */
    public static String convertDate(String date, String inputFormat, String outputFormat,
                                     String... timeZone) {
        SimpleDateFormat inFormat = new SimpleDateFormat(inputFormat, Locale.US);
        Date theDate = null;
        try {
            theDate = inFormat.parse(date);
        } catch (ParseException pe) {
            throw new IllegalArgumentException("Date " + date + " does not match " + inputFormat, pe);
        }

        return convertDate(theDate, outputFormat, timeZone);
    }
    public static String convertDate(Date date, String outputFormat, String... timeZone) {
        SimpleDateFormat outFormat = new SimpleDateFormat(outputFormat, Locale.US);
        // Only the first timeZone argument is used, and an ID that TimeZone does not recognize
        // gives GMT.
        if (timeZone.length > 0) {
            outFormat.setTimeZone(TimeZone.getTimeZone(timeZone[0]));
        }

        return outFormat.format(date);
    }


    public static Bitmap cropImageFile(int width, int height, Bitmap yourImageBitmap) {
        // Fixed crop region; width and height are not used
        return Bitmap.createBitmap(yourImageBitmap, 0, 60, 260, 200);
    }

    /**
     * With mKm true the result is kilometers, so 2500 m gives 2.5. Otherwise the value is scaled
     * by METER_TO_MILE_CONVERT.
     */
    public static float distanceConversionForMeters(float distanceInMeters, boolean mKm) {
        if (mKm) {
            return distanceInMeters / 1000;
        }
        else {
            return distanceInMeters * Constants.METER_TO_MILE_CONVERT;
        }
    }

    public static Resources getLocalizedResources(String locale, Resources r) {
        Configuration conf = r.getConfiguration();
        Locale loc;
        switch (locale) {
            case "fr_CA":
            case "fr":
                loc = new Locale("fr");
                break;
            case "en_US":
            case "en":
                loc = new Locale("en");
                break;
            default:
                // Any other code keeps its first two characters as the language, so de_DE becomes
                // de. A string shorter than two characters throws StringIndexOutOfBoundsException.
                loc = new Locale(locale.substring(0,2));
                break;
        }
        conf.locale = loc;
        // This changes r itself, so every later lookup through r uses the new locale.
        r.updateConfiguration(conf, null);
        return r;
    }

    /**
     * W_ZONE_USCENT and any unmatched string fall back to America/Chicago. A null argument throws
     * NullPointerException from the switch.
     */
    public static String getMomentTZ(String timeZone) {
        switch(timeZone) {
            case "W_ZONE_CAATL":
                return "America/Halifax";
            case "W_ZONE_CACENT":
                return "America/Winnipeg";
            case "W_ZONE_CAEST":
                return "America/Toronto";
            case "W_ZONE_CAMTN":
                return "America/Edmonton";
            case "W_ZONE_CANFL":
                return "America/St_Johns";
            case "W_ZONE_CAPAC":
                return "America/Vancouver";
            case "W_ZONE_USAK":
                return "America/Anchorage";
            case "W_ZONE_USAZ":
                return "America/Phoenix";
            case "W_ZONE_USEST":
                return "America/New_York";
            case "W_ZONE_USHI":
                return "Pacific/Honolulu";
            case "W_ZONE_USMTN":
                return "America/Denver";
            case "W_ZONE_USPAC":
                return "America/Los_Angeles";
            case "W_ZONE_EET":
                return "Europe/Helsinki";
            case "W_ZONE_CET":
                return "Europe/Berlin";
            case "W_ZONE_GMT":
                return "GMT";
            case "W_ZONE_USCENT":
            default:
                return "America/Chicago";
        }
    }

}
