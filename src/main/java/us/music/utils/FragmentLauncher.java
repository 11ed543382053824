/*
 * Swaps the fragment in R.id.container for a new one in a single transaction. No back stack entry
 * is added, so Back does not return to the previous screen.
 */
package us.music.utils;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import us.zalmenix.tubeplayer.R;

/**
 * Puts a screen's fragment into the main activity's content area, R.id.container, in place of the
 * one shown.
 */
public final class FragmentLauncher {
    private FragmentLauncher() {
    }

    public static void launchFragment(AppCompatActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
