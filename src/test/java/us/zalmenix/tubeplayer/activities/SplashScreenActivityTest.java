/*
 * Drives the launcher screen under Robolectric through both answers to its storage permission
 * request. Each test builds and sets up the activity, and launchAndWait returns the request it
 * made. The test then feeds a granted or denied result back through onRequestPermissionsResult and
 * checks the intent recorded as the next started activity.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;

/** J1: the launcher screen asks for storage, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Checks the shown version, then advances the main looper's clock by one second so work posted
     * with a delay runs before the last request is read. It asserts request code 2 so both tests
     * can pass that same code back.
     */
    private ShadowActivity.PermissionsRequest launchAndWait(SplashScreenActivity splash) {
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.txt_app_ver)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        return request;
    }

    @Test
    public void grantingStorageOpensTheMainScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = launchAndWait(splash);
        // The grant is recorded in the shadow application as well as passed as GRANTED, so any
        // permission check the activity makes after the callback agrees with the result it is
        // handed.
        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void denyingStorageIsRememberedAndOffersTheSettings() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = launchAndWait(splash);
        // No grant is recorded here, so the denial is the only state; the test expects a settings
        // intent and the denied flag persisted in Preferences.
        splash.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(Preferences.getInstance(splash).isPermissionDenied());
    }
}
