/*
 * Keeps SearchActivity's screen and result handling but loads its results with
 * us.music.tasks.SearchLoader.
 */
package us.zalmenix.tubeplayer.activities;

import android.os.Bundle;
import android.support.v4.content.Loader;

import us.music.tasks.SearchLoader;

/**
 * The older search (setting use_old_search): songs only, in one list.
 */
public class LegacySearchActivity extends SearchActivity {

    @Override
    @SuppressWarnings("unchecked")
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The raw cast lets that loader be returned as Loader<Object>. query is already set,
        // because SearchActivity.onCreate reads it before initLoader.
        return (Loader) new SearchLoader(this, query);
    }
}
