/*
 * Checks how CrowdSourceManager gathers beacon majors and hands them to its logger callback.
 * Entering a new proximity zone, or calling logMajor(), flushes the distinct majors gathered so
 * far and starts a new set. Flushes running on another thread while majors are being added lose
 * none of them.
 */
package com.fensara.mapsdk.location;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrowdSourceManagerTest {
    @Test
    public void distinctMajorsAreFlushedToTheLoggerOnAZoneChangeAndOnLogMajor() {
        List<List<Integer>> logged = new ArrayList<>();
        CrowdSourceManager manager = new CrowdSourceManager();
        manager.setLoggerCallback(majors -> logged.add(new ArrayList<>(majors)));

        manager.addProximityMajor(7, 1);
        manager.addProximityMajor(7, 1);
        manager.addWayfindingMajor(9);
        assertTrue(logged.isEmpty());

        // Zone 2 after zone 1 flushes 7, 9 and 11, with 7 appearing once despite being added
        // twice.
        manager.addProximityMajor(11, 2); // another zone: everything so far, the new major included
        assertEquals(1, logged.size());
        assertEquals(3, logged.get(0).size());
        assertTrue(logged.get(0).containsAll(java.util.Arrays.asList(7, 9, 11)));

        manager.addWayfindingMajor(9);
        manager.logMajor();
        // Only 9 appears, because the earlier flush emptied the set.
        assertEquals(java.util.Collections.singletonList(9), logged.get(1));
    }

    @Test
    public void noMajorIsLostWhileTheTimerFlushesOnItsOwnThread() throws Exception {
        // Synchronized because the callback runs on both the timer thread and this one.
        Set<Integer> logged = Collections.synchronizedSet(new HashSet<Integer>());
        CrowdSourceManager manager = new CrowdSourceManager();
        manager.setLoggerCallback(logged::addAll);
        AtomicBoolean adding = new AtomicBoolean(true);
        Thread timer = new Thread(() -> {
            while (adding.get()) manager.logMajor();
        });

        timer.start();
        for (int major = 1; major <= 100000; major++) manager.addWayfindingMajor(major);
        adding.set(false);
        timer.join();
        // Flushes whatever the last timer pass left behind, after which all 100000 distinct majors
        // must have reached the logger.
        manager.logMajor();

        assertEquals(100000, logged.size());
    }
}
