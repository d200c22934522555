/*
 * Checks that ServerResponseProcessor.parseDynatraceResponse turns a configuration reply into
 * AdkConfigSettings. The reply can come in the parenthesised comma form or in the semicolon form.
 * Each field is checked against its own range, and a value that fails becomes null or false
 * without rejecting the rest. A reply of the wrong shape, or with fewer than six fields, yields no
 * settings at all.
 */
package com.elnetec.apm.uem.mobile.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnetec.apm.uem.mobile.android.data.ServerResponseProcessor.AdkConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerResponseProcessorTest {

    /**
     * Lets each case read as one reply line passed to the static parser.
     */
    private static AdkConfigSettings parse(String line) {
        return ServerResponseProcessor.parseDynatraceResponse(line);
    }

    @Test
    public void configurationValuesAreTakenWithinTheirRanges() {
        // Lower bounds are accepted: version 1, timeout 60 and data flag 0.
        AdkConfigSettings low = parse("dynaTrace.c4(1,1,60,0,0,0)");
        assertTrue(low.uemActive);
        assertEquals(1, (int) low.versionNum);
        assertEquals(60, (int) low.sendEventTimeout);
        assertEquals(0, (int) low.collectLcData);
        // Upper bounds in the semicolon form are accepted: version 5, timeout 540 and flag 2.
        AdkConfigSettings high = parse("ruxit.5;1;540;2;2;2");
        assertEquals(5, (int) high.versionNum);
        assertEquals(540, (int) high.sendEventTimeout);
        assertEquals(2, (int) high.sendErrorData);
        assertFalse(parse("dynaTrace.c4(3,0,120,1,1,1)").uemActive);

        // Each field sits one step outside its range (active 2, timeout 59, flags 3 and -1) or is
        // not a number, so each fails alone.
        AdkConfigSettings outside = parse("dynaTrace.c4(3,2,59,3,-1,x)");
        assertFalse(outside.uemActive);
        assertNull(outside.sendEventTimeout);
        assertNull(outside.collectLcData);
        assertNull(outside.sendCrashData);
        assertNull(outside.sendErrorData);
        // without a version in 1..5 monitoring stays off even when the reply says active
        for (String version : new String[] {"0", "6", "v"}) {
            AdkConfigSettings config = parse("dynaTrace.c4(" + version + ",1,541,1,1,1)");
            assertNull(config.versionNum);
            assertFalse(config.uemActive);
            assertNull(config.sendEventTimeout);
        }
    }

    @Test
    public void garbledRepliesGiveNoConfiguration() {
        for (String line : new String[] {null, "", "<html>", "dynaTrace.c4", "dynaTrace.c4()",
                "dynaTrace.c4(3,1,120,1,1)", "dynaTrace.c4 3,1,120,1,1,1", "ruxit.3;1;120"}) {
            // The line doubles as the assertion message, so a failing case names itself.
            assertNull(line, parse(line));
        }
    }
}
