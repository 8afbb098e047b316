/*
 * Checks that SpeedFormatter scales a bytes-per-second rate by 1024 per unit step and returns the
 * value text and the unit.
 */
package com.tools.speedlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeedFormatterTest {

    @Test
    public void picksTheLargestUnitUnder1024() {
        assertArrayEquals(new String[] {"0.0", "B/s"}, SpeedFormatter.format(0));
        assertArrayEquals(new String[] {"1023.0", "B/s"}, SpeedFormatter.format(1023));
        assertArrayEquals(new String[] {"1.0", "KB/s"}, SpeedFormatter.format(1024));
        assertArrayEquals(new String[] {"1.5", "KB/s"}, SpeedFormatter.format(1536));
        // 5 << 19 is 2621440 bytes, and 2621440 / 1048576 gives 2.5 MB.
        assertArrayEquals(new String[] {"2.5", "MB/s"}, SpeedFormatter.format(5L << 19));
        // MB/s is the largest unit.
        assertArrayEquals(new String[] {"2048.0", "MB/s"}, SpeedFormatter.format(2L << 30));
        // The gauge value for 1536 is the same 1.5 the formatter shows, as a float.
        assertEquals(1.5f, SpeedFormatter.toGaugeValue(1536), 0f);
    }
}
