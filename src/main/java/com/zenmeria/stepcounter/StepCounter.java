/*
 * Counts steps from accelerometer samples once start registers the listener. Each sample updates a
 * smoothed magnitude baseline, and a rise above it counts as one step. The walking flag follows
 * the time since the last counted step. Between samples the state is kept in baseline,
 * aboveThreshold and lastStepTime. stop unregisters the listener and clears walking.
 */
package com.zenmeria.stepcounter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Step counter: detects steps as peaks of the accelerometer magnitude and tells the app by local
 * broadcast, ACTION_STEP_COUNT_UPDATE on every step and ACTION_IS_WALKING_UPDATE when walking
 * starts (a step) or stops (no step for WALKING_TIMEOUT_MS).
 */
public class StepCounter implements SensorEventListener {
    public static final String ACTION_STEP_COUNT_UPDATE = "com.zenmeria.stepcounter.stepCountUpdate";
    public static final String ACTION_IS_WALKING_UPDATE = "com.zenmeria.stepcounter.isWalkingUpdate";

    private static final float STEP_THRESHOLD = 1.5f;   // m/s^2 above the gravity baseline
    private static final long MIN_STEP_INTERVAL_MS = 250;
    private static final long WALKING_TIMEOUT_MS = 2000;

    private final Context context;
    private final SensorManager sensorManager;
    /**
     * Starts at standard gravity, so a device at rest, whose magnitude is close to 9.81, is not
     * taken for a step on the first samples.
     */
    private float baseline = SensorManager.GRAVITY_EARTH;
    private boolean aboveThreshold = false;
    /**
     * Zero, with elapsedRealtime counted from boot, lets the first peak pass the 250 ms interval
     * check.
     */
    private long lastStepTime = 0;
    /**
     * volatile makes writes from the sensor callback visible to isWalking callers on other
     * threads.
     */
    private volatile boolean walking = false;

    private StepCounter(Context context) {
        this.context = context.getApplicationContext();
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static StepCounter create(Context context) {
        return new StepCounter(context);
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered, so no step or walking broadcast is ever
        // sent.
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        // Cleared without an ACTION_IS_WALKING_UPDATE broadcast, so receivers are not told that
        // walking stopped.
        walking = false;
    }

    public boolean isWalking() {
        return walking;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        float magnitude = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Moving average with weight 0.1 that already includes the current sample. For example, a
        // baseline of 9.81 and a sample of 12.0 give 9.81*0.9 + 12.0*0.1 = 10.029.
        baseline = baseline * 0.9f + magnitude * 0.1f;
        long now = SystemClock.elapsedRealtime();

        // a step is the rise of the magnitude above baseline + threshold
        if (!aboveThreshold && magnitude > baseline + STEP_THRESHOLD) {
            // Latched until the magnitude falls below the baseline, so a peak spanning several
            // samples counts once.
            aboveThreshold = true;
            // A peak within 250 ms of the last counted step still latches, but it is not counted
            // and does not move lastStepTime.
            if (now - lastStepTime >= MIN_STEP_INTERVAL_MS) {
                lastStepTime = now;
                broadcast(ACTION_STEP_COUNT_UPDATE);
                if (!walking) {
                    walking = true;
                    broadcast(ACTION_IS_WALKING_UPDATE);
                }
            }
        } else if (aboveThreshold && magnitude < baseline) {
            aboveThreshold = false;
        }

        // Checked only when a sample arrives. After more than 2000 ms without a counted step the
        // flag drops and receivers are told.
        if (walking && now - lastStepTime > WALKING_TIMEOUT_MS) {
            walking = false;
            broadcast(ACTION_IS_WALKING_UPDATE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void broadcast(String action) {
        // The intent carries only its action, so receivers keep their own step count and read the
        // state through isWalking.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
