/*
 * Every touch goes through a GestureDetector. A fling moving over 100 pixels along its longer axis
 * at over 100 pixels per second calls one of four swipe callbacks, which do nothing unless a
 * subclass overrides them. A touch that ends without a swipe gets performClick on the view.
 */
package com.zenmeria.pmpmap.ui.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into swipe callbacks; subclasses override the directions they
 * need. Taps are left to the view's own click handling.
 */
public class SwipeGestureListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public SwipeGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // With no start event there is nothing to measure, so no swipe is reported.
                if (e1 == null) return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // The longer axis decides: dx 150 and dy -40 is horizontal and, if fast enough,
                // calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) onSwipeRight(); else onSwipeLeft();
                        return true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) onSwipeBottom(); else onSwipeTop();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // A touch that ends without a swipe still reaches the view's click listener.
        if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }
        // Always consuming the touch keeps the gesture's later events coming here; the view's
        // click handling runs only through performClick above.
        return true;
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
