package com.ralrenex.historyhero;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into onSwipeLeft or onSwipeRight. Both do nothing
 * unless overridden.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Thresholds in pixels of travel and pixels per second of horizontal fling velocity.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private GestureDetector mGestureDetector;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Created on the first touch, since the detector needs a Context and only the touched view
        // supplies one.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claims the gesture so that the fling that ends it reaches this listener.
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                    float diffX = end.getX() - start.getX();
                    float diffY = end.getY() - start.getY();
                    // Only a mostly horizontal fling that is long and fast enough counts.
                    if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        return true;
                    }
                    // Vertical or weak flings are left unhandled.
                    return false;
                }
            });
        }
        // The detector's result is returned, so onDown's true keeps the rest of the gesture coming
        // to this view.
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
