/*
 * Loads the songs marked favourite in MusicDatabase, resolving their ids through
 * QueueUtils.getSongs in the media store's default song order.
 */
package us.music.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.music.database.MusicDatabase;
import us.music.loader.BaseLoader;
import us.music.model.Song;
import us.music.utils.QueueUtils;

public class FavoritesLoader extends BaseLoader<List<Song>> {

    public FavoritesLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        return QueueUtils.getSongs(getContext(), MusicDatabase.getInstance(getContext()).getFavoriteIds(),
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }
}
