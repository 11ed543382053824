package us.zalmenix.tubeplayer.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends every touch on the view to the gesture detector. Its return value decides whether the
 * touch is consumed.
 */
final class PlayQueueActivity$10 implements View.OnTouchListener {
    final PlayQueueActivity activity;
    final GestureDetector detector;

    PlayQueueActivity$10(PlayQueueActivity activity, GestureDetector detector) {
        this.activity = activity;
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
