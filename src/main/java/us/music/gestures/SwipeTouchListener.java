/*
 * Detects gestures on a view by feeding its touch events to a GestureDetector. A fling counts as a
 * swipe only when it moves far enough and fast enough along its dominant axis. Horizontal flings
 * map to left or right. Vertical flings map only to up; downward flings are ignored. A single tap
 * calls onTap. The callbacks are empty hooks for subclasses.
 */
package us.music.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns flings on a view into swipes left, right and up, and a single tap into onTap.
 * Subclasses override the gestures they handle.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;
    private final int minDistance;
    private final int minVelocity;

    public SwipeTouchListener(Context context) {
        final ViewConfiguration config = ViewConfiguration.get(context);
        // Twice the touch slop: with a slop of 8 px, a fling must move at least 16 px.
        minDistance = config.getScaledTouchSlop() * 2;
        minVelocity = config.getScaledMinimumFlingVelocity();
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouch return true, so the view keeps receiving
                // the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null) {
                    // Without the start event the distance cannot be measured, so the fling is not
                    // handled.
                    return false;
                }
                final float dx = end.getX() - start.getX();
                final float dy = end.getY() - start.getY();
                // The longer axis decides the direction.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) {
                        return false;
                    }
                    if (dx < 0) {
                        onSwipeLeft();
                    } else {
                        onSwipeRight();
                    }
                } else {
                    // Screen y grows downward, so an upward swipe needs dy at or below
                    // -minDistance. For example, dy = -10 with minDistance 16 is rejected, and any
                    // downward move is too.
                    if (dy > -minDistance || Math.abs(velocityY) < minVelocity) {
                        return false;
                    }
                    onSwipeUp();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's answer becomes the listener's answer, so the view consumes only what the
        // detector handles.
        return detector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onTap() {
    }
}
