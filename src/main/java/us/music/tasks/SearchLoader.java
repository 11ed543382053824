/*
 * Runs the library song search off the main thread: loadInBackground passes the query fixed at
 * construction to QueueUtils.searchSongs and returns its list.
 */
package us.music.tasks;

import android.content.Context;

import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Song;
import us.music.utils.QueueUtils;

/**
 * Library songs whose title, artist or album holds the query.
 */
public class SearchLoader extends BaseLoader<List<Song>> {

    private final String query;

    public SearchLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    public List<Song> loadInBackground() {
        return QueueUtils.searchSongs(getContext(), query);
    }
}
