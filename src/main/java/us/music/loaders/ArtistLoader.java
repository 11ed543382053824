package us.music.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Album2;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;

/**
 * Artists of library songs, in the "artist_sort_order" setting.
 */
public class ArtistLoader extends BaseLoader<List<Album2>> {

    public ArtistLoader(Context context) {
        super(context);
    }

    @Override
    public List<Album2> loadInBackground() {
        return QueueUtils.getArtists(getContext(), null, null, Preferences.getInstance(getContext())
                .getString("artist_sort_order", MediaStore.Audio.Artists.DEFAULT_SORT_ORDER));
    }
}
