/*
 * Runs CryptoPlugin through a CordovaActivity's real PluginManager. exec requires each call to
 * finish before it returns and hands back its result. A test can therefore store, read and remove
 * a value the way the page does, and check the JavaScript sent back to the WebView. It also checks
 * that PinManager reads the same stored PIN.
 */
package com.accenture.cordova.concealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.core.security.PinManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {
    private CordovaActivity activity;
    private PluginManager plugins;

    @Before
    public void setUp() {
        // The plugin comes from res/xml/config.xml, as in the app.
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.init();
        plugins = activity.appView.getPluginManager();
    }

    private PluginResult exec(String action, String args) {
        // The callback id given here reappears in the JavaScript that returns the result to the
        // page.
        CallbackContext callback = plugins.exec("CryptoPlugin", action, args, "CryptoPlugin1");
        // Each action tested here must answer before exec returns.
        assertTrue(callback.isFinished());
        return callback.getResult();
    }

    @Test
    public void storeReadAndRemoveAsThePageDoes() throws Exception {
        PluginResult stored = exec("storeStringEncrypted", "[\"PIN\",\"2468\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), stored.getStatus());

        PluginResult read = exec("getDecryptedString", "[\"PIN\"]");
        // The message is a JSON object keyed by the stored name.
        assertEquals("2468", new JSONObject(read.getMessage()).getString("PIN"));
        // callbackFromNative receives the callback id, success true, status 1 (the ordinal of OK),
        // the message and keepCallback false.
        assertEquals("cordova.callbackFromNative(\"CryptoPlugin1\",true,1,[" + read.getMessage() + "],false);",
                shadowOf((WebView) activity.appView.getView()).getLastEvaluatedJavascript());

        // The PIN the page stored is the one the native PIN screens check.
        PinManager pins = new PinManager();
        pins.initialize(activity.getApplicationContext());
        assertEquals("2468", pins.getPin());

        // After removal, the read is an error that names the missing key.
        assertEquals("\"Success\"", exec("removeItemFromInternalStorage", "[\"PIN\"]").getMessage());
        PluginResult missing = exec("getDecryptedString", "[\"PIN\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("\"Value for PIN not found!\"", missing.getMessage());
    }

    @Test
    public void unknownActionsAndMissingArgumentsAreRefused() {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("encrypt", "[\"PIN\"]").getStatus());
        // storeStringEncrypted needs both a name and a value; with only the name, reading the
        // arguments fails as JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("storeStringEncrypted", "[\"PIN\"]").getStatus());
    }
}
