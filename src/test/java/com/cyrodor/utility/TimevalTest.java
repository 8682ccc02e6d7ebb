/*
 * Checks Timeval built from seconds: ordering with compareTo, including against null, milliseconds
 * that drop the fraction toward zero, and date and time strings in the default zone, with zero
 * giving empty strings.
 */
package com.cyrodor.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimeZone;

public class TimevalTest {
    @Test
    public void orderingMillisecondsAndStrings() {
        assertTrue(new Timeval(1.5).compareTo(new Timeval(2)) < 0);
        assertTrue(new Timeval(2).compareTo(new Timeval(1.5)) > 0);
        assertEquals(0, new Timeval(2).compareTo(new Timeval(2)));
        assertTrue(new Timeval(0).compareTo(null) > 0);

        assertEquals(1234, new Timeval(1.2345).getMilliseconds());
        // -1.2345 s gives -1234, not -1235, so the cut goes toward zero.
        assertEquals(-1234, new Timeval(-1.2345).getMilliseconds());

        TimeZone zone = TimeZone.getDefault();
        // The default zone is global to the JVM, so the finally block restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            Timeval tv = new Timeval(1700000000.5);
            assertEquals("2023/11/15", tv.toDateString());
            assertEquals("06:13:20", tv.toTimeString());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("", new Timeval(0).toDateString());
        assertEquals("", new Timeval(0).toTimeString());
    }
}
