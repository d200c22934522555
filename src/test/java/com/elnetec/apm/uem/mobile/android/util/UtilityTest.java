/*
 * Pins the range-checked parsers and the single date format of Utility: out of bounds, non-numeric
 * or null input gives null, and only year-month-day dates parse.
 */
package com.elnetec.apm.uem.mobile.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void numbersAreParsedWithinTheirRange() {
        assertEquals(Integer.valueOf(1), Utility.parseInt("n", "1", 1, 9));
        // Surrounding spaces are tolerated and the upper bound is inclusive.
        assertEquals(Integer.valueOf(9), Utility.parseInt("n", " 9 ", 1, 9));
        assertNull(Utility.parseInt("n", "0", 1, 9));
        assertNull(Utility.parseInt("n", "10", 1, 9));
        // Fractional text is rejected rather than truncated.
        assertNull(Utility.parseInt("n", "1.5", 1, 9));
        assertNull(Utility.parseInt("n", null, 1, 9));
        assertEquals(Float.valueOf(0.25f), Utility.parseFloat("r", "0.25", 0f, 1f));
        assertEquals(Float.valueOf(1f), Utility.parseFloat("r", "1", 0f, 1f));
        assertNull(Utility.parseFloat("r", "1.01", 0f, 1f));
        assertNull(Utility.parseFloat("r", "-0.1", 0f, 1f));
        assertNull(Utility.parseFloat("r", "half", 0f, 1f));
    }

    @Test
    public void datesUseOneFormat() {
        assertEquals("2031-02-28", Utility.getDateFormatter().format(Utility.parseDate("2031-02-28")));
        // The 30th of February is refused, so parsing is strict instead of rolling into March.
        assertNull(Utility.parseDate("2031-02-30"));
        assertNull(Utility.parseDate("28.02.2031"));
        // isInThePast gives 0 for a future date, 1 for a past one and -1 for text that is not a
        // date.
        assertEquals(0, Utility.isInThePast("2999-12-31"));
        assertEquals(1, Utility.isInThePast("2001-01-01"));
        assertEquals(-1, Utility.isInThePast("soon"));
    }
}
