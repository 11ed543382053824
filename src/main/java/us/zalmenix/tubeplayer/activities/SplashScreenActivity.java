/*
 * Shows a splash screen with the themed background and the app's version name, then after one
 * second asks PermissionUtils to check permissions. PermissionUtils reports back through the
 * PermissionListener methods, and goToMain replaces the splash with MainActivity. A system
 * permission result with request code 2 either proceeds or re-runs the check with openSettings set
 * and records the denial in Preferences.
 */
package us.zalmenix.tubeplayer.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import us.music.activities.BaseActivity;
import us.music.utils.PermissionUtils;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.DrawerHelper;

public class SplashScreenActivity extends AppCompatActivity implements BaseActivity.PermissionListener {

    /**
     * Holds the delayed permission check so onDestroy can drop it if the activity goes away first.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        DrawerHelper.setBackground(this, findViewById(R.id.background), Preferences.getInstance(this).getSelectedTheme());

        // Any failure reading the package info is only logged, leaving the label with whatever the
        // layout gives it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            String version = pInfo.versionName;
            TextView textView = (TextView) findViewById(R.id.txt_app_ver);
            textView.setText(version);
        } catch (Exception e){
            e.printStackTrace();
        }

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored denial flag is passed in, so a launch after an earlier refusal checks
                // in openSettings mode.
                new PermissionUtils().checkPermissions(SplashScreenActivity.this, Preferences.getInstance(SplashScreenActivity.this).isPermissionDenied(), SplashScreenActivity.this);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending check; otherwise it could still fire after the activity was
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing the splash keeps Back from returning to it.
        finish();
    }

    @Override
    public void onIgnored() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                // An empty grantResults array, as when the request is cancelled, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goToMain();
                } else {
                    PermissionUtils permissionUtils = new PermissionUtils();
                    boolean openSettings = true;
                    permissionUtils.checkPermissions(this, openSettings, this);
                    // Recorded after the recheck so the next launch starts in openSettings mode.
                    Preferences.getInstance(this).setPermissionDenied();
                }
            }
        }
    }

}
