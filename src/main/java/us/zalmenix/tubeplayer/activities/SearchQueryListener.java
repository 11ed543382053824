/*
 * Turns a submitted query from the queue screen's search field into a search activity launch. The
 * preference picks which activity is launched. Afterwards the search action view is collapsed.
 */
package us.zalmenix.tubeplayer.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import us.music.utils.Preferences;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
    /**
     * The queue screen: it supplies the Context for the preference and launches the search.
     */
    final PlayQueueActivity playQueue;
    /**
     * The search menu item, collapsed after each submit.
     */
    final MenuItem item;

    SearchQueryListener(PlayQueueActivity activity, MenuItem item) {
        this.playQueue = activity;
        this.item = item;
    }

    @Override
    public final boolean onQueryTextSubmit(String q) {
        Activity activity = playQueue;
        // Created empty, so the putExtras call below adds no keys.
        Bundle extras = new Bundle();
        Intent intent;
        // The "use_old_search" preference picks the legacy search screen; it defaults to false.
        if(Preferences.getInstance(activity).getBoolean("use_old_search",
            Boolean.valueOf(false))) {
            intent = new Intent(activity, LegacySearchActivity.class);
        } else {
            intent = new Intent(activity, SearchActivity.class);
        }
        // CLEAR_TOP brings an existing search activity to the front and removes the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The query travels as SearchManager.QUERY, the extra SearchActivity reads in onCreate.
        intent.putExtra(SearchManager.QUERY, q);
        intent.putExtras(extras);
        activity.startActivity(intent);
        // Closes the search field so the queue screen's toolbar is back to normal when the user
        // returns.
        MenuItemCompat.collapseActionView(item);
        // Returning true marks the submit as handled, so SearchView does not launch its own
        // search.
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling.
        return false;
    }
}
