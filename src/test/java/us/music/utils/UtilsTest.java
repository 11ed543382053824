/*
 * Robolectric tests of small helpers: time, sample rate and bitrate text, dp to pixel conversion,
 * the artwork image cache, the store-page fallback and SwipeHelper's drag-handle hit test. Each
 * test sets up only the device state its helper reads, such as screen density, cache files or a
 * resolvable intent.
 */
package us.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import us.music.util.SwipeHelper;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void playerTimesReadAsMinutesAndSeconds() {
        // Durations truncate to whole seconds. So 999 ms shows as 0:00, and 185000 ms is 185 s,
        // which is 3 min 5 s.
        assertEquals("0:00", AudioFormatter.formatDuration(999));
        assertEquals("3:05", AudioFormatter.formatDuration(185_000));
        assertEquals("59:59", AudioFormatter.formatDuration(3_599_000));
        // Hours appear only from one hour up: 3725000 ms is 3725 s, which is 1 h 2 min 5 s.
        assertEquals("1:02:05", AudioFormatter.formatDuration(3_725_000));
        assertEquals("44.1 kHz 320 kbps",
                AudioFormatter.formatSampleRate(44100) + " " + AudioFormatter.formatBitrate(320_000));
        // A whole kHz value drops the decimal, unlike 44100, which shows as 44.1.
        assertEquals("48 kHz", AudioFormatter.formatSampleRate(48000));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpFollowTheScreenDensity() {
        // xxhdpi has density 3, so 200 dp is 600 px.
        assertEquals(600f, DensityUtil.dpToPx(RuntimeEnvironment.getApplication(), 200f), 0.01f);
    }

    @Test
    public void deletingCachedImagesCountsTheFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(DensityUtil.getArtworkCacheFile(app, 1).createNewFile());
        assertTrue(DensityUtil.getArtworkCacheFile(app, 2).createNewFile());
        // The two artwork files are not artist images, so the artist clear removes none and the
        // full clear counts both.
        assertEquals(Integer.valueOf(0), DensityUtil.getInstance().deleteArtistImages(app));
        assertEquals(Integer.valueOf(2), DensityUtil.getInstance().deleteAllImages(app));
        assertFalse(DensityUtil.getArtworkCacheFile(app, 1).exists());
    }

    @Test
    public void storePageFallsBackToTheWebsite() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With activity checks on, starting an intent that no activity resolves fails. Only the
        // https page is given a resolver, so openAppPage must fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=a.b"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        MarketUtils.openAppPage(activity, "a.b");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void dragHandleHitTestFollowsTheMovedHandle() {
        View handle = new View(RuntimeEnvironment.getApplication());
        handle.layout(10, 0, 50, 40);
        // The view spans x 10 to 50 and y 0 to 40, and the shift moves it to x 110 to 150 on
        // screen. Point 120,39 is inside, 20,20 lies only in the unshifted bounds, and 150 is past
        // the exclusive right edge.
        handle.setTranslationX(100);
        assertTrue(SwipeHelper.isInside(handle, 120, 39));
        assertFalse(SwipeHelper.isInside(handle, 20, 20));
        assertFalse(SwipeHelper.isInside(handle, 150, 20));
    }
}
