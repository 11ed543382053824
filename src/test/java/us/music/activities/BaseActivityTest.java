/*
 * A lifecycle test of how BaseActivity reacts to media-store changes. Host counts onMusicRefresh
 * calls and sets the inherited refreshPending flag when asked to defer. The test notifies the
 * audio content uri and idles the main looper so the change is delivered, then checks the count
 * through resume, stop, restart and destroy.
 */
package us.music.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J67: a media-store change refreshes the library at once in front, or on return when away. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class Host extends BaseActivity implements BaseActivity.RefreshListener {
        int refreshes;

        @Override
        protected int loadTheme() {
            return 1;
        }

        @Override
        public void setActionBarColor(int color) {
        }

        @Override
        public void applyStatusBarColor(int color) {
        }

        @Override
        public void onMusicRefresh() {
            refreshes++;
        }

        @Override
        public void setRefreshPending() {
            refreshPending = true;
        }
    }

    private void mediaChanged(Host host) {
        host.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeRefreshesInFrontAndWaitsWhileAway() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        host.initServices();

        mediaChanged(host);
        assertEquals(1, host.refreshes);

        controller.pause().stop();
        mediaChanged(host);
        // While the activity is stopped, the change does not raise the count.
        assertEquals(1, host.refreshes);

        controller.restart().start().resume();
        assertEquals(2, host.refreshes);
        // Returning to the front runs the deferred refresh once and clears the pending flag.
        assertFalse(host.refreshPending);

        controller.pause().stop().destroy();
        mediaChanged(host);
        // After destroy, a change triggers no further refresh.
        assertEquals(2, host.refreshes);
    }
}
