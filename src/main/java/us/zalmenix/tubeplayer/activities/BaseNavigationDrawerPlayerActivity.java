/*
 * Adds a navigation drawer to the play-queue activity. setupNavigationDrawer finds the
 * NavigationDrawerFragment in the layout and hands it the DrawerLayout together with the icon and
 * title arrays. Until that call the field is null, so isDrawerOpen reports false and closeDrawer
 * does nothing.
 */
package us.zalmenix.tubeplayer.activities;

import android.support.v4.widget.DrawerLayout;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.fragments.NavigationDrawerFragment;

public abstract class BaseNavigationDrawerPlayerActivity extends PlayQueueActivity {

    protected NavigationDrawerFragment navigationDrawer;

    @Override
    public final boolean isDrawerOpen() {
        return (navigationDrawer != null && navigationDrawer.isDrawerOpen());
    }

    @Override
    protected final void closeDrawer() {
        if (navigationDrawer != null) {
            navigationDrawer.closeDrawer();
        }
    }

    @Override
    public final void setupNavigationDrawer(int[] iconRes, String[] titles) {
        // set up the drawer
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp((DrawerLayout) findViewById(R.id.drawer_layout), iconRes, titles);

    }
}
