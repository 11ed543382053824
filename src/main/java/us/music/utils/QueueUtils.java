/*
 * Every song list here comes from one getSongs method. It joins the caller's filter with an
 * is_music check, one exact-path test per blacklisted file and one LIKE test per excluded folder,
 * then maps the cursor to Song objects. Album and artist lists keep only media store rows whose
 * ids appear among those library songs, so each of them first scans the whole library. The
 * id-array methods wrap these lists with toIds or unbox for playback. Negative playlist ids go to
 * MusicDatabase or to the last-added query rather than to the media store. No state is kept
 * between calls, and Preferences is read again on every query.
 */
package us.music.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import us.music.database.MusicDatabase;
import us.music.model.Album;
import us.music.model.Artist;
import us.music.model.Playlist2;
import us.music.model.Song;
import us.zalmenix.tubeplayer.R;

/**
 * Media store queries behind the library: songs, albums, artists, genres, folders and playlists,
 * and the id arrays handed to playback. Every song list holds only the library: music files that
 * are not blacklisted (Preferences.getBlacklist) and not under an excluded folder
 * (Preferences.getExcludedFolders).
 */
public final class QueueUtils {

    /**
     * getSongs reads the cursor by index 0 to 7, so this column order must not change; index 0 is
     * replaced with the caller's id column.
     */
    private static final String[] SONG_COLUMNS = {"_id", "title", "artist", "album", "duration", "album_id",
            "artist_id", "_data"};
    /**
     * getAlbumArtUri appends the album id to this base as its last path segment.
     */
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");
    /**
     * Songs added within this time count as last added.
     */
    private static final long LAST_ADDED_SECONDS = 14 * 24 * 3600;

    private QueueUtils() {
    }

    /**
     * Like ContentResolver.query, but a failing query gives null.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Any exception, such as a SecurityException when storage permission is missing, is
        // swallowed; every caller treats null as no rows.
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Library songs of uri, whose song id is in idColumn (audio_id for playlist and genre
     * members), filtered by the optional selection.
     */
    public static List<Song> getSongs(Context context, Uri uri, String idColumn, String selection,
            String[] selectionArgs, String sortOrder) {
        // Every query starts from this condition, so non-music audio never enters the library.
        StringBuilder where = new StringBuilder("is_music != 0");
        List<String> args = new ArrayList<>();
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        // Each condition adds one ? and one argument, in the same order, so args stays in step
        // with the placeholders.
        for (String path : Preferences.getBlacklist(context)) {
            where.append(" AND _data != ?");
            args.add(path);
        }
        for (String folder : Preferences.getExcludedFolders(context)) {
            where.append(" AND _data NOT LIKE ?");
            // The trailing /% matches only paths below the folder: an excluded Music/a hides
            // Music/a/x.mp3 but leaves Music/ab/x.mp3.
            args.add(folder + "/%");
        }
        // Cloned so the shared array is never changed; for playlist or genre members idColumn is
        // audio_id, which holds the song id rather than the member row id.
        String[] projection = SONG_COLUMNS.clone();
        projection[0] = idColumn;
        List<Song> songs = new ArrayList<>();
        Cursor cursor = query(context, uri, projection, where.toString(), args.toArray(new String[args.size()]),
                sortOrder);
        // A failed query gives an empty list, never null.
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                // Duration is in milliseconds and is divided by 1000 for the display string, so
                // 125000 becomes 2:05.
                int duration = cursor.getInt(4);
                long albumId = cursor.getLong(5);
                // The last argument is the row's position in this result, so it depends on this
                // query's filters and sort order.
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        duration, albumId, formatTime(context, duration / 1000), cursor.getLong(6),
                        cursor.getString(7), getAlbumArtUri(albumId).toString(), cursor.getPosition()));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    public static List<Song> getSongs(Context context, String selection, String[] selectionArgs, String sortOrder) {
        return getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", selection, selectionArgs,
                sortOrder);
    }

    /**
     * The library songs among ids: in the order of ids when sortOrder is null, else in sortOrder.
     */
    public static List<Song> getSongs(Context context, long[] ids, String sortOrder) {
        // Maps each id to its index in ids; a repeated id keeps only its last index, so it comes
        // back once, at that place.
        Map<Long, Integer> order = new HashMap<>();
        for (int i = 0; i < ids.length; i++) {
            order.put(ids[i], i);
        }
        List<Song> songs = new ArrayList<>();
        // Scans the whole library and keeps the wanted ids, so ids outside the library, such as
        // blacklisted or deleted songs, are dropped.
        for (Song song : getSongs(context, null, null, sortOrder)) {
            if (order.containsKey(song.getId())) {
                songs.add(song);
            }
        }
        if (sortOrder == null) {
            // Songs are placed by their index in ids, and dropped ids leave null slots that are
            // skipped below. Example: ids {7, 3, 9} with 3 not in the library gives 7, 9.
            Song[] sorted = new Song[ids.length];
            for (Song song : songs) {
                sorted[order.get(song.getId())] = song;
            }
            songs.clear();
            for (Song song : sorted) {
                if (song != null) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    public static Song getSong(Context context, long id) {
        // Goes through the library filters, so a blacklisted or excluded song gives null, the same
        // as a missing id.
        List<Song> songs = getSongs(context, "_id = ?", new String[]{String.valueOf(id)}, null);
        return songs.isEmpty() ? null : songs.get(0);
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART, albumId);
    }

    public static String formatCount(Context context, int pluralsRes, int count) {
        // count is passed twice: once to choose the plural form and once as the format argument.
        return context.getResources().getQuantityString(pluralsRes, count, count);
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from one.
     */
    public static String formatTime(Context context, long secs) {
        // Example: 125 gives 2:05 and 3725 gives 1:02:05; minutes and seconds are zero-padded,
        // hours are not.
        if (secs < 3600) {
            return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
        }
        return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    public static List<Album> getAlbums(Context context, String selection, String[] selectionArgs, String sortOrder) {
        return getAlbums(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, selection, selectionArgs, sortOrder);
    }

    /**
     * The albums of uri (every album, or an artist's: MediaStore.Audio.Artists.Albums) that hold
     * library songs.
     */
    public static List<Album> getAlbums(Context context, Uri uri, String selection, String[] selectionArgs,
            String sortOrder) {
        // Holds the album ids that have at least one library song, so an album whose songs are all
        // blacklisted or excluded is left out.
        Set<Long> shown = new HashSet<>();
        for (Song song : getSongs(context, null, null, null)) {
            shown.add(song.getAlbumId());
        }
        List<Album> albums = new ArrayList<>();
        Cursor cursor = query(context, uri, new String[]{"_id", "album", "artist"}, selection, selectionArgs,
                sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Keeps the media store's own sort order and only skips rows outside the
                    // library.
                    if (shown.contains(cursor.getLong(0))) {
                        albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return albums;
    }

    public static List<Artist> getArtists(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // Filters by the artist ids of library songs, but the album and track counts are the media
        // store's columns, so they also count songs filtered out of the library.
        Set<Long> shown = new HashSet<>();
        for (Song song : getSongs(context, null, null, null)) {
            shown.add(song.getArtistId());
        }
        List<Artist> artists = new ArrayList<>();
        Cursor cursor = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"}, selection, selectionArgs,
                sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (shown.contains(cursor.getLong(0))) {
                        artists.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
                                cursor.getInt(3)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return artists;
    }

    /**
     * The albums' own artists (a compilation's album artist, not its songs' artists), each with the
     * number of its albums and library songs; the id is that name's artist id (0 if it has none).
     * sortOrder is an "artist_sort_order" value: by name, or by the most albums or songs.
     */
    public static List<Artist> getAlbumArtists(Context context, String sortOrder) {
        // Counts library songs per album id; the counts both skip albums without library songs and
        // add up each artist's songs.
        Map<Long, Integer> songs = new HashMap<>();
        for (Song song : getSongs(context, null, null, null)) {
            Integer count = songs.get(song.getAlbumId());
            songs.put(song.getAlbumId(), count == null ? 1 : count + 1);
        }
        Map<String, Artist> artists = new LinkedHashMap<>();
        // Rows are sorted by artist_key unless sortOrder already starts with it; sortOrder must
        // not be null, because startsWith is called on it.
        Cursor cursor = query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "artist", "artist_id"}, null, null,
                sortOrder.startsWith("artist_key") ? sortOrder : "artist_key");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Integer count = songs.get(cursor.getLong(0));
                    // Albums are grouped by the exact artist string, so names that differ in case
                    // or spelling stay apart; the first album row seen supplies the id.
                    Artist artist = artists.get(cursor.getString(1));
                    if (count != null) {
                        // Example: two albums under one name with 3 and 2 library songs give one
                        // Artist with 2 albums and 5 songs.
                        artists.put(cursor.getString(1), artist == null
                                ? new Artist(cursor.getLong(2), cursor.getString(1), 1, count)
                                : new Artist(artist.getId(), artist.getName(), artist.getAlbumCount() + 1,
                                artist.getSongCount() + count));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        List<Artist> list = new ArrayList<>(artists.values());
        // Count orders re-sort the name-ordered list, largest first; Collections.sort is stable,
        // so ties keep name order, and any other value leaves the cursor order.
        if (sortOrder.startsWith("number_of_")) {
            final boolean bySongs = sortOrder.startsWith("number_of_tracks");
            Collections.sort(list, new Comparator<Artist>() {
                @Override
                public int compare(Artist first, Artist second) {
                    return bySongs ? second.getSongCount() - first.getSongCount()
                            : second.getAlbumCount() - first.getAlbumCount();
                }
            });
        }
        return list;
    }

    /**
     * With smart set, the smart playlists come first: last added (-2), most played (-3) and
     * recently played (-4), then the user's playlists by name.
     */
    public static List<Playlist2> getPlaylists(Context context, boolean smart, String selection,
            String[] selectionArgs) {
        List<Playlist2> playlists = new ArrayList<>();
        // Each count runs a full playlist lookup, including a library scan, so building this list
        // takes several queries.
        if (smart) {
            playlists.add(new Playlist2(-2, context.getString(R.string.playlist_last_added),
                    getPlaylistSongIds(context, -2).length));
            playlists.add(new Playlist2(-3, context.getString(R.string.playlist_most_played),
                    getPlaylistSongIds(context, -3).length));
            playlists.add(new Playlist2(-4, context.getString(R.string.playlist_recently_played),
                    getPlaylistSongIds(context, -4).length));
        }
        // The selection filters only the user playlists; the smart entries are added whenever
        // smart is set.
        Cursor cursor = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"},
                selection, selectionArgs, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    // The count covers only the playlist's library songs, because
                    // getPlaylistSongIds goes through getSongs.
                    playlists.add(new Playlist2(id, cursor.getString(1), getPlaylistSongIds(context, id).length));
                }
            } finally {
                cursor.close();
            }
        }
        return playlists;
    }

    public static List<Song> searchSongs(Context context, String query) {
        // Each of the three columns is matched as a contains-test, and getSongs puts the OR group
        // in parentheses.
        String like = "%" + query + "%";
        return getSongs(context, "title LIKE ? OR artist LIKE ? OR album LIKE ?", new String[]{like, like, like},
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public static List<Album> searchAlbums(Context context, String query) {
        return getAlbums(context, "album LIKE ?", new String[]{"%" + query + "%"},
                MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
    }

    public static List<Artist> searchArtists(Context context, String query) {
        return getArtists(context, "artist LIKE ?", new String[]{"%" + query + "%"},
                MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
    }

    public static List<Playlist2> searchPlaylists(Context context, String query) {
        return getPlaylists(context, false, "name LIKE ?", new String[]{"%" + query + "%"});
    }

    /**
     * Null for a null list.
     */
    public static long[] toIds(List<Song> songs) {
        if (songs == null) {
            return null;
        }
        // An empty list gives an empty array.
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    public static long[] fromSong(Song song) {
        return new long[]{song.getId()};
    }

    public static long[] getSelectedTrackIds(Context context, List<Song> songs) {
        // Keeps the list's order; when nothing is selected the result is an empty array, never
        // null.
        List<Song> selected = new ArrayList<>();
        for (Song song : songs) {
            if (song.isSelected()) {
                selected.add(song);
            }
        }
        return toIds(selected);
    }

    public static long[] allSongIds(Context context) {
        return toIds(getSongs(context, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER));
    }

    public static long[] getSongIdsForAlbum(Context context, long albumId) {
        return toIds(getSongs(context, "album_id = ?", new String[]{String.valueOf(albumId)},
                MediaStore.Audio.Media.TRACK));
    }

    public static long[] getSongIdsForArtist(Context context, long artistId) {
        // Sorted by album name, then track number, so each album plays through in order.
        return toIds(getSongs(context, "artist_id = ?", new String[]{String.valueOf(artistId)},
                MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK));
    }

    /**
     * The songs of the albums credited to albumArtist (an album-artist row's), album after album.
     */
    public static long[] getSongIdsForAlbumArtist(Context context, String albumArtist) {
        List<Long> ids = new ArrayList<>();
        // Matches the album's artist column exactly; albums come in the default album order and
        // each album's songs in track order.
        for (Album album : getAlbums(context, "artist = ?", new String[]{albumArtist},
                MediaStore.Audio.Albums.DEFAULT_SORT_ORDER)) {
            for (long id : getSongIdsForAlbum(context, album.getId())) {
                ids.add(id);
            }
        }
        return unbox(ids);
    }

    /**
     * The songs of the selected albums, album after album.
     */
    public static long[] getSongIdsForAlbums(Context context, List<Album> albums) {
        List<Long> ids = new ArrayList<>();
        for (Album album : albums) {
            // Unselected albums are skipped, and each selected album costs one library query.
            if (album.isSelected()) {
                for (long id : getSongIdsForAlbum(context, album.getId())) {
                    ids.add(id);
                }
            }
        }
        return unbox(ids);
    }

    private static long[] unbox(List<Long> list) {
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    public static long[] getSongsForGenre(Context context, long genreId) {
        // Genre member rows carry the song id in audio_id, so it replaces _id as the id column.
        return toIds(getSongs(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER));
    }

    /**
     * A playlist's songs in play order; the negative ids are the smart playlists of getPlaylists.
     */
    public static long[] getPlaylistSongIds(Context context, long playlistId) {
        MusicDatabase database = MusicDatabase.getInstance(context);
        if (playlistId == -2) {
            // Last added comes from date_added in the media store, not from the database.
            return toIds(getLastAdded(context));
        } else if (playlistId == -3) {
            // A null sortOrder keeps the database's id order, so the ranking holds; ids no longer
            // in the library are dropped.
            return toIds(getSongs(context, database.getMostPlayedIds(), null));
        } else if (playlistId == -4) {
            return toIds(getSongs(context, database.getRecentlyPlayedIds(), null));
        }
        // Any other id, including other negative ones, is read as a media store playlist; member
        // rows come in play order, and their audio_id is the song id.
        return toIds(getSongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
                MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER));
    }

    public static long[] getFavoriteSongs(Context context) {
        // Because a sort order is given, favorites come in the library's default order, not in the
        // database's order.
        return toIds(getSongs(context, MusicDatabase.getInstance(context).getFavoriteIds(),
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER));
    }

    /**
     * Songs added in the last two weeks, newest first.
     */
    public static List<Song> getLastAdded(Context context) {
        // The clock is converted from milliseconds to seconds before the window is subtracted, to
        // match date_added.
        long since = System.currentTimeMillis() / 1000 - LAST_ADDED_SECONDS;
        return getSongs(context, "date_added > ?", new String[]{String.valueOf(since)},
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    public static long[] getLastAddedSongs(Context context) {
        return toIds(getLastAdded(context));
    }

    /**
     * The songs under a folder, or the song at a file path, by path.
     */
    public static long[] getFolderSongIds(Context context, String path) {
        // The exact match covers a single file and the /% pattern covers everything below a folder
        // at any depth; results are sorted by path.
        return toIds(getSongs(context, "_data = ? OR _data LIKE ?", new String[]{path, path + "/%"},
                MediaStore.Audio.Media.DATA));
    }

    public static int countFolderAudio(Context context, String path) {
        // Runs the full query and counts the resulting ids, with the library filters applied.
        return getFolderSongIds(context, path).length;
    }
}
