/*
 * Shared accumulator reached through getShared. Both add methods record a major and arm a one-shot
 * timer if none is pending; logMajor hands the accumulated set to the registered callback, empties
 * it and cancels the timer, so the next add starts a fresh hour. Only addProximityMajor tracks the
 * zone.
 */
package com.fensara.mapsdk.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects distinct major values and flushes them to the logger on a zone change, or one hour
 * after the timer starts. The public methods are synchronized, because that flush runs on the
 * timer's thread.
 */
public class CrowdSourceManager {
    private static CrowdSourceManager shared;
    /**
     * Every value stored is 1; only the keys matter, so the map works as a set of distinct majors.
     */
    private HashMap<Integer, Integer> myMajorDictionary = new HashMap<>();
    private Timer myLogTimer;
    private CrowdSourceLoggerBlock myCrowdSourceLoggerBlock;
    /**
     * Zero means no zone seen yet, so the first zone id is adopted without a flush.
     */
    private int myCurrentZoneId = 0;

    /**
     * Keys come out in HashMap iteration order, which is undefined. Clearing after the copy means
     * each major is reported once per flush.
     */
    private ArrayList<Integer> getMajorDictionaryAndClear() {
        if (myMajorDictionary != null) {
            ArrayList<Integer> majorSet = new ArrayList<>(
                    myMajorDictionary.keySet());
            myMajorDictionary.clear();
            return majorSet;
        }
        return null;
    }

    public static CrowdSourceManager getShared() {
        if (shared == null) {
            shared = new CrowdSourceManager();
        }
        return shared;
    }

    private void resetTimer() {
        if (myLogTimer != null) {
            myLogTimer.cancel();
            myLogTimer = null;
        }
    }

    private void triggerTime() {
        if (myLogTimer == null) {
            // A daemon timer thread does not keep the process alive on its own.
            myLogTimer = new Timer(true);
            myLogTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    logMajor();
                }
            }, 60 * 60 * 1000);
        }
    }

    public synchronized void addProximityMajor(int major, int zoneId) {
        if (myMajorDictionary != null) {
            if (!myMajorDictionary.containsKey(major)) {
                myMajorDictionary.put(major, 1);
            }
        }
        // Example: calls with zones 5, 5, 7. The first adopts 5; the third switches to 7 and
        // flushes. Its major was added just above, so it is reported with zone 5's batch.
        if (myCurrentZoneId == 0) {
            myCurrentZoneId = zoneId;
        }
        if (myCurrentZoneId != zoneId) {
            myCurrentZoneId = zoneId;
            logMajor();
        }
        // After a flush the timer was cancelled and nulled, so this starts a new hour; otherwise
        // the running timer is kept and the hour counts from the first add since the last flush.
        triggerTime();
    }

    public synchronized void addWayfindingMajor(int major) {
        if (myMajorDictionary != null) {
            if (!myMajorDictionary.containsKey(major)) {
                myMajorDictionary.put(major, 1);
            }
        }
        triggerTime();
    }

    public synchronized void logMajor() {
        // Without a callback the set is still emptied, so majors do not pile up between flushes.
        if (myCrowdSourceLoggerBlock != null) {
            myCrowdSourceLoggerBlock.onDataLogging(getMajorDictionaryAndClear());
        } else {
            getMajorDictionaryAndClear();
        }
        resetTimer();
    }

    public void setLoggerCallback(CrowdSourceLoggerBlock loggerCallback) {
        this.myCrowdSourceLoggerBlock = loggerCallback;
    }
}
