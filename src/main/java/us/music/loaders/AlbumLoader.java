/*
 * Loads albums through QueueUtils.getAlbums. It is given the uri to query, an optional selection
 * with its arguments, and the "album_sort_order" setting. The setting is read on each load, so a
 * changed order applies at the next reload.
 */
package us.music.loaders;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Album;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;

/**
 * Albums that hold library songs, in the "album_sort_order" setting.
 */
public class AlbumLoader extends BaseLoader<List<Album>> {

    private final Uri uri;
    private final String selection;
    private final String[] selectionArgs;

    public AlbumLoader(Context context, String selection, String[] selectionArgs) {
        // Defaults to the uri of every album in external storage.
        this(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }

    /**
     * The albums of uri: every album, or an artist's (MediaStore.Audio.Artists.Albums).
     */
    public AlbumLoader(Context context, Uri uri, String selection, String[] selectionArgs) {
        super(context);
        this.uri = uri;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public List<Album> loadInBackground() {
        // If the setting is not set, the media store's default album order is used.
        return QueueUtils.getAlbums(getContext(), uri, selection, selectionArgs, Preferences.getInstance(getContext())
                .getString("album_sort_order", MediaStore.Audio.Albums.DEFAULT_SORT_ORDER));
    }
}
