/*
 * Checks that CommonUtils.convertDate reparses text from one date pattern into another, and that
 * text not matching the source pattern throws IllegalArgumentException wrapping the
 * ParseException.
 */
package com.melbevan.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void convertDateRejectsTextOutsideItsFormat() {
        assertEquals("01/02/2020", CommonUtils.convertDate("2020-01-02", "yyyy-MM-dd", "MM/dd/yyyy"));
        try {
            // A month name does not fit yyyy-MM-dd, so parsing fails.
            CommonUtils.convertDate("Jan 2, 2020", "yyyy-MM-dd", "MM/dd/yyyy");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getCause() instanceof ParseException);
        }
    }
}
