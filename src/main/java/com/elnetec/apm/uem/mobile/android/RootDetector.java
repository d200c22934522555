package com.elnetec.apm.uem.mobile.android;

import android.os.Build;

import app.util.text.builder.HtmlTextFormatter;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Heuristic root checks. Any single positive check marks the device as rooted.
 */
public class RootDetector
{
    public static String LOGTAG = HtmlTextFormatter.concat( new StringBuilder(), Global.LOG_PREFIX, RootDetector.class );
    public static File SU_APK = new File( "/system/app/Superuser.apk" );
    public static final String TEST_KEYS="test-keys";
    /**
     * Runs "which" with argument "su". Any output line counts as a found binary.
     */
    public static String[] WHICH_SU = {"/system/xbin/which", "su"};

    /**
     * Check to see if 'su' binary is present on the system
     *
     * @return true, if the binary is present.
     */
    public static boolean checkSuBinary() {
        ArrayList<String> fileList = new ArrayList<String>();
        Process process = null;
        boolean result = false;

        // Use the system's "which su" to determine if the binary exists
        try {
            // Invoke the process
            process = Runtime.getRuntime().exec(WHICH_SU);
        }
        catch ( final Exception e ) {
            // If the process cannot be started, for example because "which" is absent, the device
            // is treated as not rooted.
            return false;
        }

        // Read the stdout stream
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }
        catch ( final Exception e ) {
            Utility.zlogE( LOGTAG, "Unable to read InputStream.", e);
            return false;
        }

        try {
            String line;
            while (( line = reader.readLine()) !=null) {
                fileList.add(line);
            }
        }
        catch ( final Exception e ) {
            Utility.zlogE( LOGTAG, "Error reading line from InputStream", e);
            return false;
        }
        finally {
            // Ends the process and closes its streams, the reader's included.
            process.destroy();
        }

        // Only non-empty stdout decides; the line content and exit status are not checked.
        if (fileList.size() > 0) {
            result = true;
            if (Global.DEBUG) Utility.zlogD(LOGTAG, "Found an su binary - device is rooted.");
        }

        return result;
    }

    /**
     * Check to see if known root indicator files exists on the system
     *
     * @return true, if files exist.
     */
    public static boolean checkSuperuserFiles() {
        boolean result = false;
        try {
            if ( SU_APK.exists()) {
                result = true;
                if (Global.DEBUG) Utility.zlogD( LOGTAG,
                    String.format("Found root indicator file %s - device is rooted.", SU_APK.toString()));
            }
        }
        catch (final Exception e) {
            Utility.zlogE(LOGTAG, "Unexpected exception accessing file " + SU_APK.toString(), e );
        }

        return result;
    }

    /**
     * Check to see if the given 'tag' is present in the android.os.Build.TAGS
     *
     * @return true, if the tag is present.
     */
    public static boolean checkTestKeys() {
        String tags = Build.TAGS;
        // A null TAGS value counts as no test keys.
        boolean result = tags != null && tags.contains(TEST_KEYS);

        if (result) {
            if (Global.DEBUG) Utility.zlogD( LOGTAG,
                String.format("Found %s tag in android.os.Build.TAGS - device is rooted.",  TEST_KEYS));
        }

        return result;
    }

    /**
     * Check to see if the device is rooted
     *
     * @return true, if rooted
     */
    public static boolean isDeviceRooted() {
        boolean result = false;
        // The process-spawning check runs only when the build tag and file checks are both
        // negative.
        if (checkTestKeys()) {
            result = true;
        }
        else if (checkSuperuserFiles()) {
            result = true;
        }
        else if (checkSuBinary()) {
            result = true;
        }

        return result;
    }
}
