/*
 * Queries the media store's genre table for ids and names in its default sort order, and builds a
 * Genre from each row on a loader background thread.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Genre;
import us.music.utils.QueueUtils;

/**
 * The media store's genres, by name.
 */
public final class GenreLoader extends BaseLoader<List<Genre>> {

    public GenreLoader(Context context) {
        super(context);
    }

    @Override
    public List<Genre> loadInBackground() {
        List<Genre> genres = new ArrayList<>();
        Cursor cursor = QueueUtils.query(getContext(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null,
                MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
        // A null cursor gives an empty list, so the result is never null.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Indexes follow the projection: 0 is _ID and 1 is NAME.
                    genres.add(new Genre(cursor.getLong(0), cursor.getString(1)));
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        return genres;
    }
}
