/*
 * Robolectric tests that drive a RepeatingImageButton with synthetic touch events and record every
 * listener call as text, so one string comparison checks both the order and the timing of repeats
 * and clicks. setUpButton must run first in each test. touch then sends a down or up at the
 * current uptime, and idling the shadow main looper advances the clock so the button's posted
 * callbacks fire.
 */
package us.apps.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J30: holding next/previous repeats (0, 1, 2, ..., then -1 on release); a tap stays a click. */
@RunWith(RobolectricTestRunner.class)
public class RepeatingImageButtonTest {

    /**
     * Repeats are stored as count@howLong and clicks as "click", in the order they arrive.
     */
    private final List<String> calls = new ArrayList<>();
    private RepeatingImageButton button;

    private void setUpButton() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        button = new RepeatingImageButton(activity, null);
        activity.setContentView(button);
        button.setRepeatListener(new RepeatingImageButton.RepeatListener() {
            @Override
            public void onRepeat(long howLong, int repeatCount) {
                calls.add(repeatCount + "@" + howLong);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add("click");
            }
        });
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Point 5,5 lies inside the button, and the down time and event time are the same instant.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void holdRepeatsUntilReleaseWithoutClicking() {
        setUpButton();
        touch(MotionEvent.ACTION_DOWN);
        // The long press fires at 500 ms; repeats follow every 260 ms while held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 + 600));
        touch(MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();

        // howLong counts from the long press. Of the 600 ms held after it, repeats land at 0, 260
        // and 520 ms, and the release reports count -1 with the full 600. No click is recorded
        // after a hold.
        assertEquals("[0@0, 1@260, 2@520, -1@600]", calls.toString());
    }

    @Test
    public void tapIsAClick() {
        setUpButton();
        touch(MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();

        // 100 ms is below the 500 ms long-press delay, so no repeat starts and the release is
        // delivered as a plain click.
        assertEquals("[click]", calls.toString());
    }
}
