/*
 * Loads artists through QueueUtils, using the "artist_sort_order" setting. When
 * "album_artist_view" is on, getAlbumArtists supplies the list; otherwise getArtists runs with no
 * selection. Both settings are read on each load.
 */
package us.music.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Artist;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;

/**
 * Artists of library songs, or with "album_artist_view" on the albums' artists, in the
 * "artist_sort_order" setting.
 */
public class ArtistLoader extends BaseLoader<List<Artist>> {

    public ArtistLoader(Context context) {
        super(context);
    }

    @Override
    public List<Artist> loadInBackground() {
        Preferences preferences = Preferences.getInstance(getContext());
        String sortOrder = preferences.getString("artist_sort_order", MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
        // The setting defaults to off, so the plain artist list is used unless it is set.
        return preferences.getBoolean("album_artist_view", false) ? QueueUtils.getAlbumArtists(getContext(), sortOrder)
                : QueueUtils.getArtists(getContext(), null, null, sortOrder);
    }
}
