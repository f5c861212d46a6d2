/*
 * Checks that MovingAverage(3) averages every sample until three are held, then only the last
 * three: (-60-70)/2 = -65 at first, then (-70-80-90)/3 = -80 and (4+6+8)/3 = 6.
 */
package com.zenmeria.starbeacon.beaconsdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovingAverageTest {
    @Test
    public void averagesOverTheSamplesUntilTheWindowIsFullThenOverTheWindow() {
        MovingAverage average = new MovingAverage(3);
        average.addSample(-60, 2);
        average.addSample(-70, 4);
        assertEquals(-65, average.rssiAvg(), 1e-9);
        assertEquals(3, average.distanceAvg(), 1e-9);

        average.addSample(-80, 6);
        average.addSample(-90, 8); // replaces the oldest sample
        assertEquals(-80, average.rssiAvg(), 1e-9);
        assertEquals(6, average.distanceAvg(), 1e-9);
    }
}
