/*
 * Stand-in for Android's media provider (authority "media", the content behind android.provider.MediaStore),
 * which the host (Robolectric) does not have. It indexes the audio files of a folder into SQLite, their
 * tags read with jaudiotagger, and answers queries, inserts, updates and deletes on the "external" URIs
 * MediaStore's constants build: audio/media (+ /#, /#/genres), audio/albums, audio/artists (+ /#/albums),
 * audio/genres (+ /#/members), audio/playlists (+ /#/members, /#/members/#?move=true as sent by
 * Playlists.Members.moveItem) and audio/albumart (+ /#, readable as a file). Albums, artists and genre
 * members are views grouped over the indexed files; *_key columns are the lower-cased names.
 * A file named by an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast is read again, as the media scanner does.
 * The tests and the start register it with Robolectric.setupContentProvider(MediaProvider.class, "media")
 * and call scan(folder).
 */
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final Uri EXTERNAL = Uri.parse("content://media/external");
    private static final String AUDIO_COLUMNS = "_data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
            + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_artist TEXT,"
            + " genre TEXT, genre_id INTEGER, year INTEGER, track INTEGER, duration INTEGER, date_added INTEGER,"
            + " date_modified INTEGER, is_music INTEGER, is_ringtone INTEGER, is_alarm INTEGER";
    private static final String AUDIO_NAMES = AUDIO_COLUMNS.replaceAll(" [A-Z]+( UNIQUE)?", "");
    /**
     * Keys here are plain lower-cased names; the platform's MediaStore.Audio.keyFor also drops
     * leading articles such as "the" and builds collation keys, so sorting or matching on *_key
     * can differ from a device.
     */
    private static final String KEYS = ", lower(title) AS title_key, lower(artist) AS artist_key,"
            + " lower(album) AS album_key, lower(genre) AS genre_key";
    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")",
            "CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)",
            "CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, UNIQUE (album, artist))",
            "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE VIEW audio_v AS SELECT _id, " + AUDIO_NAMES + ", _id AS audio_id" + KEYS + " FROM audio",
            "CREATE VIEW members_v AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order, "
                    + AUDIO_NAMES + KEYS + " FROM playlist_members m JOIN audio ON audio._id = m.audio_id",
            "CREATE VIEW album_info AS SELECT albums._id AS _id, albums._id AS album_id, albums.album AS album,"
                    + " lower(albums.album) AS album_key, albums.artist AS artist, artists._id AS artist_id,"
                    + " lower(albums.artist) AS artist_key, count(*) AS numsongs, min(audio.year) AS minyear,"
                    + " max(audio.year) AS maxyear, album_art._data AS album_art FROM albums"
                    + " JOIN audio ON audio.album_id = albums._id LEFT JOIN artists ON artists.artist = albums.artist"
                    + " LEFT JOIN album_art ON album_art.album_id = albums._id GROUP BY albums._id",
            "CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, lower(artist) AS artist_key,"
                    + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                    + " FROM audio GROUP BY artist_id"};
    // read view, written table, rows of them (? = the URI's ids in order)
    private static final String[][] TARGETS = {
            {"audio/media", "audio_v", "audio", null},
            {"audio/media/#", "audio_v", "audio", "_id = ?"},
            {"audio/media/#/genres", "genres", null, "_id IN (SELECT genre_id FROM audio WHERE _id = ?)"},
            {"audio/albums", "album_info", null, null},
            {"audio/albums/#", "album_info", null, "_id = ?"},
            {"audio/artists", "artist_info", null, null},
            {"audio/artists/#", "artist_info", null, "_id = ?"},
            {"audio/artists/#/albums", "album_info", null, "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)"},
            {"audio/genres", "genres", "genres", null},
            {"audio/genres/#", "genres", "genres", "_id = ?"},
            {"audio/genres/#/members", "audio_v", null, "genre_id = ?"},
            {"audio/playlists", "playlists", "playlists", null},
            {"audio/playlists/#", "playlists", "playlists", "_id = ?"},
            {"audio/playlists/#/members", "members_v", "playlist_members", "playlist_id = ?"},
            {"audio/playlists/#/members/#", "members_v", "playlist_members", "playlist_id = ? AND _id = ?"},
            {"audio/albumart", "album_art", "album_art", null},
            {"audio/albumart/#", "album_art", "album_art", "album_id = ?"}};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TARGETS.length; i++) {
            MATCHER.addURI("media", "external/" + TARGETS[i][0], i);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        TagOptionSingleton.getInstance().setAndroid(true);
        // An in-memory database, so everything indexed is lost when the provider is created again;
        // the platform keeps its media database on disk.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanFile(new File(intent.getData().getPath()));
            }
        }, filter);
        return true;
    }

    /** Indexes every audio file under dir, sub-folders too; returns how many were indexed. */
    public int scan(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                count += file.isDirectory() ? scan(file) : scanFile(file) >= 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** Reads one file's tags into its row (kept _id on a re-read); returns the _id, or -1 for no audio file. */
    public long scanFile(File file) {
        AudioFile audio;
        try {
            audio = AudioFileIO.read(file);
        } catch (Exception e) {
            return -1;
        }
        Tag tag = audio.getTag();
        String name = file.getName();
        String artist = field(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING);
        String album = field(tag, FieldKey.ALBUM, file.getParentFile().getName());
        String albumArtist = field(tag, FieldKey.ALBUM_ARTIST, null);
        String genre = field(tag, FieldKey.GENRE, null);
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("title", field(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.'))));
        values.put("artist", artist);
        values.put("artist_id", idOf("artists", "artist", artist));
        values.put("album", album);
        values.put("album_artist", albumArtist);
        values.put("album_id", idOf("albums", "album", album, "artist", albumArtist != null ? albumArtist : artist));
        values.put("genre", genre);
        values.put("genre_id", genre != null ? idOf("genres", "name", genre) : null);
        values.put("year", number(field(tag, FieldKey.YEAR, null)));
        values.put("track", number(field(tag, FieldKey.TRACK, null)));
        values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
        values.put("date_modified", file.lastModified() / 1000);
        values.put("is_music", 1);
        values.put("is_ringtone", 0);
        values.put("is_alarm", 0);
        String[] path = {file.getAbsolutePath()};
        long id = -1;
        try (Cursor cursor = db.query("audio", new String[]{"_id"}, "_data = ?", path, null, null, null)) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        }
        if (id >= 0) {
            db.update("audio", values, "_data = ?", path);
        } else {
            values.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("audio", null, values);
        }
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        return id;
    }

    private static String field(Tag tag, FieldKey key, String fallback) {
        String value = tag != null ? tag.getFirst(key) : null;
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    // the leading number of a year ("2001-05") or track ("3/12") field
    private static Integer number(String value) {
        String digits = value == null ? "" : value.replaceFirst("^(\\d+).*", "$1");
        return digits.matches("\\d+") ? Integer.valueOf(digits) : null;
    }

    // the _id of the row holding these column/value pairs, added when missing
    private long idOf(String table, String... pairs) {
        ContentValues values = new ContentValues();
        StringBuilder where = new StringBuilder("1");
        String[] args = new String[pairs.length / 2];
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
            where.append(" AND ").append(pairs[i]).append(" = ?");
            args[i / 2] = pairs[i + 1];
        }
        try (Cursor cursor = db.query(table, new String[]{"_id"}, where.toString(), args, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return db.insert(table, null, values);
    }

    // {table, where, args...} for a URI; the where joins the URI's rows with the caller's selection
    private String[] target(Uri uri, boolean write, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = match < 0 ? null : TARGETS[match][write ? 2 : 1];
        if (table == null) {
            // URIs outside TARGETS throw here, images, video and files URIs among them, all of
            // which the platform provider serves.
            throw new UnsupportedOperationException((write ? "write " : "query ") + uri);
        }
        List<String> args = new ArrayList<>();
        List<String> segments = uri.getPathSegments();
        for (int i = 3; i < segments.size(); i += 2) {
            args.add(segments.get(i));
        }
        String where = TARGETS[match][3];
        if (selection != null && !selection.isEmpty()) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(0, where);
        args.add(0, table);
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, false, selection, selectionArgs);
        Cursor cursor = db.query(t[0], projection, t[1], Arrays.copyOfRange(t, 2, t.length), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), EXTERNAL);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri, true, null, null);
        long id;
        if (t[0].equals("audio")) {
            // An audio insert here ignores the given values except _data and indexes that file's
            // tags instead, while the platform stores the values it is given.
            id = scanFile(new File(values.getAsString("_data")));
        } else {
            values = new ContentValues(values);
            if (t[0].equals("playlist_members")) {
                values.put("playlist_id", Long.parseLong(t[2]));
            } else if (t[0].equals("playlists") && !values.containsKey("date_added")) {
                values.put("date_added", System.currentTimeMillis() / 1000);
                values.put("date_modified", System.currentTimeMillis() / 1000);
            }
            id = db.insertWithOnConflict(t[0], null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, true, selection, selectionArgs);
        int count;
        if ("true".equals(uri.getQueryParameter("move")) && t.length == 4) {
            count = move(t[2], Integer.parseInt(t[3]), values.getAsInteger("play_order"));
        } else {
            count = db.update(t[0], values, t[1], Arrays.copyOfRange(t, 2, t.length));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // Playlists.Members.moveItem: the member at position from (in play order) goes to position to
    private int move(String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query("playlist_members", new String[]{"_id"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("play_order", i);
            db.update("playlist_members", values, "_id = ?", new String[]{String.valueOf(ids.get(i))});
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, true, selection, selectionArgs);
        int count = db.delete(t[0], t[1], Arrays.copyOfRange(t, 2, t.length));
        db.delete("playlist_members", "audio_id NOT IN (SELECT _id FROM audio)"
                + " OR playlist_id NOT IN (SELECT _id FROM playlists)", null);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Opens the file of an audio/media/# or audio/albumart/# row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the platform answers MIME types such as vnd.android.cursor.dir/audio.
        return null;
    }
}
