/*
 * Drives PermissionUtils.checkPermissions against a Host activity that counts its listener calls,
 * with Robolectric granting or denying the storage permission at application level. A grant must
 * call goToMain at once without a request. A denial must request the permission with code 2. A
 * later check with openSettings true must then start the app details screen and report onIgnored
 * instead of going on.
 */
package us.music.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import us.music.activities.BaseActivity;

/** J1: the storage check goes on when granted, asks with code 2 when not, then offers settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Acts as both activity and listener. The counters record how often each outcome was reported,
     * so tests can check that exactly one path ran.
     */
    public static class Host extends Activity implements BaseActivity.PermissionListener {
        int main;
        int ignored;

        @Override
        public void goToMain() {
            main++;
        }

        @Override
        public void onIgnored() {
            ignored++;
        }
    }

    @Test
    public void grantedGoesOnWithoutAsking() {
        Host host = Robolectric.setupActivity(Host.class);
        shadowOf(host.getApplication()).grantPermissions(STORAGE);

        new PermissionUtils().checkPermissions(host, false, host);

        assertEquals(1, host.main);
        assertEquals(0, host.ignored);
        // No request was recorded, which shows the granted path never prompts.
        assertNull(shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void deniedAsksWithCode2ThenOpensTheAppSettings() {
        Host host = Robolectric.setupActivity(Host.class);
        shadowOf(host.getApplication()).denyPermissions(STORAGE);

        new PermissionUtils().checkPermissions(host, false, host);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The request alone does not continue, so main stays at zero until a result arrives.
        assertEquals(0, host.main);

        // After a denial the splash checks again with openSettings.
        new PermissionUtils().checkPermissions(host, true, host);
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this package through a package: URI.
        assertEquals("package:" + host.getPackageName(), settings.getData().toString());
        assertEquals(1, host.ignored);
        assertEquals(0, host.main);
    }
}
