/*
 * Loads songs for MusicDatabase's recently played ids, latest play first, optionally cut down to a
 * limit.
 */
package us.music.loaders;

import android.content.Context;

import java.util.List;

import us.music.database.MusicDatabase;
import us.music.loader.BaseLoader;
import us.music.model.Song;
import us.music.utils.QueueUtils;

/**
 * Played library songs, latest play first; a limit of 0 gives them all.
 */
public class RecentlyPlayedLoader extends BaseLoader<List<Song>> {

    private final int limit;

    public RecentlyPlayedLoader(Context context, int limit) {
        super(context);
        this.limit = limit;
    }

    @Override
    public List<Song> loadInBackground() {
        List<Song> songs = QueueUtils.getSongs(getContext(),
                MusicDatabase.getInstance(getContext()).getRecentlyPlayedIds(), null);
        // A limit of 10 with 25 played songs keeps the first 10. The cut is a subList, a view
        // backed by the loaded list.
        return limit > 0 && songs.size() > limit ? songs.subList(0, limit) : songs;
    }
}
