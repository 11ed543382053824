/*
 * Turns a held press into a stream of timed callbacks. performLongClick starts them, and a posted
 * Runnable re-posts itself for as long as the button stays pressed. The touch handler ends them on
 * release or cancel with one final call. startTime doubles as the running flag, with zero meaning
 * idle.
 */
package us.apps.Views;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An image button that, once long-pressed, calls its RepeatListener every INTERVAL ms for as long
 * as it is held: first with repeatCount 0, then 1, 2, ..., and a last time with -1 on release.
 * howLong is the time held so far. A short tap stays an ordinary click.
 */
public class RepeatingImageButton extends AppCompatImageButton {

    private static final long INTERVAL = 260L;

    private long startTime;
    private int repeatCount;
    private RepeatListener listener;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // Each run reports first and re-posts only while the button is pressed, so counts 0,
            // 1, 2 arrive 260 ms apart.
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, INTERVAL);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performLongClick() {
        // Without a listener the ordinary long click runs.
        if (listener == null) {
            return super.performLongClick();
        }
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        // Returning true marks the long press as handled.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Both up and cancel stop the repeating before the base class decides whether the touch
        // was a click.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopRepeating();
        }
        return super.onTouchEvent(event);
    }

    private void stopRepeating() {
        // Zero means no repeat run is active, so a plain tap sends no final callback.
        if (startTime != 0) {
            removeCallbacks(repeater);
            doRepeat(true);
            startTime = 0;
        }
    }

    private void doRepeat(boolean last) {
        final long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            // The last call passes -1 and leaves repeatCount alone. Other calls pass the current
            // count and then increment it.
            listener.onRepeat(now - startTime, last ? -1 : repeatCount++);
        }
    }

    public interface RepeatListener {
        void onRepeat(long howLong, int repeatCount);
    }
}
