/*
 * Sets up every main-screen test on a temporary library of three indexed songs, with storage
 * permissions granted, a created MusicService whose binder answers any bindService for it, and a
 * visible MainActivity. Subclasses change preferences in beforeLaunch, before the service and
 * activity exist. The shadow application only records startService calls, so idle forwards each
 * recorded intent to the one service instance while running the main looper. settle and waitFor
 * build on idle, and the remaining helpers click menus and popup rows the way a user would.
 */
package us.zalmenix.tubeplayer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import us.zalmenix.tubeplayer.service.MusicService;
import us.zalmenix.tubeplayer.testing.MediaFixture;

/**
 * The main screen on three indexed songs, with the playback service created and bound the way
 * Android would: the host's part only, the app's code does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenTestBase {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so song files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected MediaFixture media;
    protected MusicService service;
    protected MainActivity activity;
    /**
     * Grows across the whole test, so each forwarded intent gets a distinct, increasing start id,
     * as Android hands out.
     */
    private int startId;

    @Before
    public void startMainScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any app code runs, so indexing and file access never meet a permission
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Durations are in milliseconds: 185_000 is 3:05, 120_000 is 2:00 and 60_000 is 1:00. Two
        // songs share Artist A and Album A, so grouped lists hold two entries each.
        media = MediaFixture.in(folder.newFolder())
                .song("One", "Artist A", "Album A", "Rock", 185_000)
                .song("Two", "Artist A", "Album A", "Rock", 120_000)
                .song("Three", "Artist B", "Album B", "Jazz", 60_000)
                .index();
        // Runs after the fixture but before the service and activity are built, so whatever it
        // stores is already there when they read it at creation.
        beforeLaunch();
        // The service is created first so its binder exists when the activity binds during setup.
        service = Robolectric.buildService(MusicService.class).create().get();
        // Routes the activity's bindService for MusicService to this very instance, so tests can
        // query the same service the screen talks to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        // setup runs create, start, postCreate and resume, and visible attaches the window so
        // views are measured and have sizes.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Flushes work posted during launch and hands any services started by it to the service.
        idle();
    }

    /** Preferences a test needs before the screen starts. */
    protected void beforeLaunch() {
    }

    /** Runs what is due on the main thread, handing each started service intent to the service. */
    protected void idle() {
        // Three rounds, because handling a started intent can post main-thread work and running
        // the looper can start more services. Work that still chains on after three rounds waits
        // for the next call.
        for (int i = 0; i < 3; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Flags 0 mean a plain start, neither a redelivery nor a retry.
                service.onStartCommand(started, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets a second pass, drawing the window every frame as Android does: the sliding panel and
     * the pager move on only while they are drawn.
     */
    protected void settle() {
        View window = activity.getWindow().getDecorView();
        // One bitmap is reused for every frame, since only the drawing matters and not the pixels.
        // A window with zero width or height would make createBitmap throw.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Twenty frames 50 ms apart advance the looper clock by one second in total.
        for (int i = 0; i < 20; i++) {
            window.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            idle();
        }
    }

    /** Waits for loaders and tasks that work off the main thread. */
    protected void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 10 ms real sleeps, about two seconds, and returns silently
        // on timeout, so callers must still assert. Real sleeps are used because worker threads
        // run on wall time, not looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected void playAll() {
        // The shadow dispatches the click to onOptionsItemSelected, and idle then lets the service
        // take the start and begin playing.
        shadowOf(activity).clickMenuItem(us.zalmenix.tubeplayer.R.id.playall);
        idle();
    }

    /** Plays everything and waits until the queue list and art pager hold it. */
    protected void playAllAndShow() throws InterruptedException {
        playAll();
        // The adapter only counts three once the service's queue has reached the activity. settle
        // then draws the panel and pager into place.
        waitFor(() -> activity.queueAdapter.getItemCount() == 3);
        settle();
    }

    protected Intent nextStarted() {
        // Each call consumes one recorded activity start and returns null once none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Clicks the row titled title of the popup menu shown last, as a finger would. */
    protected void clickPopupItem(String title) {
        // Only the most recent popup is searched, so if the expected popup never opened, an older
        // one is clicked instead.
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView list = findList(window.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contentEquals compares against getTitle's CharSequence, and the adapter's items are
            // cast to MenuItem.
            if (title.contentEquals(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                // Uses the position as the id as well, and builds a fresh row view to pass to the
                // click listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails loudly instead of clicking nothing when no row carries the title.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search that returns the first ListView found, or null, in which case
     * clickPopupItem fails on a null list.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
