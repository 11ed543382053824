/*
 * Loads the limit most-played songs. It reads songs for MusicDatabase's most-played ids (most
 * plays first), keeps the first limit of that list, then reads those songs again in the
 * "song_sort_order" setting, so the displayed order follows that setting rather than the play
 * count.
 */
package us.music.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.music.database.MusicDatabase;
import us.music.loader.BaseLoader;
import us.music.model.Song;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;

/**
 * The limit most played library songs, shown in the "song_sort_order" setting.
 */
public class MostPlayedLoader extends BaseLoader<List<Song>> {

    private final int limit;

    public MostPlayedLoader(Context context, int limit) {
        super(context);
        this.limit = limit;
    }

    @Override
    public List<Song> loadInBackground() {
        List<Song> songs = QueueUtils.getSongs(getContext(),
                MusicDatabase.getInstance(getContext()).getMostPlayedIds(), null);
        // For example, with 30 played songs and a limit of 25, the first 25 are kept; a limit at
        // or above the list size keeps all.
        if (songs.size() > limit) {
            songs = songs.subList(0, limit);
        }
        return QueueUtils.getSongs(getContext(), QueueUtils.toIds(songs), Preferences.getInstance(getContext())
                .getString("song_sort_order", MediaStore.Audio.Media.DEFAULT_SORT_ORDER));
    }
}
