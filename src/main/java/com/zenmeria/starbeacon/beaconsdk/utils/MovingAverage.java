/*
 * Keeps two parallel circular windows of RSSI and distance samples, written at the same slot each
 * time, and averages each window. Both windows start filled with zeros, so until they fill, the
 * zero slots add nothing to the sum and the divisor is the real sample count. The value field is
 * independent of the averages.
 */
package com.zenmeria.starbeacon.beaconsdk.utils;

import java.util.ArrayList;

public class MovingAverage {
    private ArrayList<Double> rssiSamples = null;
    private ArrayList<Double> distanceSamples = null;
    private int value;
    private int sampleCount;
    private int windowSize;

    public MovingAverage(int size) {
        rssiSamples = new ArrayList<Double>(size);
        for (int i = 0; i < size; i++) rssiSamples.add(0.0);

        distanceSamples = new ArrayList<Double>(size);
        for (int i = 0; i < size; i++) distanceSamples.add(0.0);

        sampleCount = 0;
        value = 0;
        windowSize = size;
    }

    public void addSample(double rssi, double distance) {

        // A size of zero makes this modulo throw ArithmeticException. With windowSize 3, samples 1
        // to 3 go to slots 0 to 2, and sample 4 overwrites slot 0.
        int index = sampleCount++ % windowSize;
        rssiSamples.set(index, rssi);

        distanceSamples.set(index, distance);

    }

    public double rssiAvg() {
        double currentAverage = 0.0;

        for (Double f : rssiSamples) {
            currentAverage += f;
        }

        // The divisor is sampleCount until the window fills, then windowSize. Example: window 4
        // with samples -70 and -80 gives -150 / 2 = -75. With no samples this is 0.0 / 0, which
        // yields NaN.
        return currentAverage / (sampleCount > windowSize - 1 ? windowSize: sampleCount);
    }

    public double distanceAvg() {
        double currentAverage = 0.0;

        for (Double f : distanceSamples) {
            currentAverage += f;
        }

        return currentAverage / (sampleCount > windowSize - 1 ? windowSize: sampleCount);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
