/*
 * Checks that the powersaver plugin's isLowPower answers the JSON string "true" when the system
 * power-save mode is on. It also answers "true" when either of two Settings.System switches,
 * psm_switch or user_powersaver_enable, holds "1", and "false" with all of them off.
 */
package com.melbevan.mfm.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import com.melbevan.mfm.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverTest {
    private static String isLowPower(TestApp t) {
        // getMessage returns the JSON-encoded string, hence the escaped quotes in the expected
        // values.
        return t.exec("powersaver", "isLowPower", "[]").getMessage();
    }

    @Test
    public void isLowPowerFollowsThePowerSaveModeAndTheVendorSwitches() {
        TestApp t = new TestApp().start();
        assertEquals("\"false\"", isLowPower(t));

        shadowOf((PowerManager) t.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertEquals("\"true\"", isLowPower(t));
        // Each source is turned off before the next one is set, so each "true" comes from that
        // source alone.
        shadowOf((PowerManager) t.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);

        Settings.System.putString(t.app.getContentResolver(), "psm_switch", "1");
        assertEquals("\"true\"", isLowPower(t));
        Settings.System.putString(t.app.getContentResolver(), "psm_switch", "0");
        Settings.System.putString(t.app.getContentResolver(), "user_powersaver_enable", "1");
        assertEquals("\"true\"", isLowPower(t));
    }
}
