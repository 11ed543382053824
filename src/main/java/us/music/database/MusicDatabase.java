/*
 * Keeps per-song play counts, last-play times and favourite flags in one SQLite table keyed by
 * songid. Writers first make sure the song's row exists with all values at zero, then change only
 * their column. Readers return id arrays in a fixed order, which the favourites, most-played and
 * recently-played loaders pass to QueueUtils.getSongs. Every access goes through synchronized
 * methods on the single application-wide instance.
 */
package us.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Play history and favourites per song: table "favourites" holds, by songid, the play count
 * (timeplayed), the time of the last play (lastplayed, ms) and the favourite flag.
 */
public final class MusicDatabase extends SQLiteOpenHelper {

    /**
     * Always built from the application context, so it does not keep an activity alive.
     */
    private static MusicDatabase instance;
    private final Context context;

    private MusicDatabase(Context context) {
        super(context, "music.db", null, 1);
        this.context = context;
    }

    /** One database per application, as Preferences keeps one per application. */
    public static synchronized MusicDatabase getInstance(Context context) {
        // A new instance is made only if none exists or the application context differs from the
        // one held.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MusicDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favourites (songid INTEGER PRIMARY KEY, timeplayed INTEGER NOT NULL DEFAULT 0,"
                + " lastplayed INTEGER NOT NULL DEFAULT 0, favourite INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts a row holding only songid, so the other columns take their defaults of 0.
     * CONFLICT_IGNORE leaves an existing row and its counts untouched.
     */
    private void ensureRow(SQLiteDatabase db, long songId) {
        ContentValues values = new ContentValues(1);
        values.put("songid", songId);
        db.insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Counts one play of the song and makes it the most recently played.
     */
    public synchronized void addPlay(long songId) {
        // The row must exist before the UPDATE, which would match nothing for a song never seen
        // before.
        SQLiteDatabase db = getWritableDatabase();
        ensureRow(db, songId);
        db.execSQL("UPDATE favourites SET timeplayed = timeplayed + 1, lastplayed = ? WHERE songid = ?",
                new Object[]{System.currentTimeMillis(), songId});
    }

    public synchronized boolean isFavorite(long songId) {
        Cursor cursor = getReadableDatabase().query("favourites", new String[]{"favourite"},
                "songid = ?", new String[]{String.valueOf(songId)}, null, null, null);
        try {
            // A song with no row reads as not favourite.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the song's new state.
     */
    public synchronized boolean toggleFavorite(long songId) {
        // isFavorite is synchronized on the same object; Java locks are reentrant, so calling it
        // here does not block.
        boolean favorite = !isFavorite(songId);
        SQLiteDatabase db = getWritableDatabase();
        ensureRow(db, songId);
        ContentValues values = new ContentValues(1);
        values.put("favourite", favorite ? 1 : 0);
        db.update("favourites", values, "songid = ?", new String[]{String.valueOf(songId)});
        return favorite;
    }

    public long[] getFavoriteIds() {
        // songid is an INTEGER PRIMARY KEY, which SQLite makes an alias of rowid, so this orders
        // by song id.
        return ids("favourite != 0", "rowid");
    }

    /**
     * Played songs, most plays first.
     */
    public long[] getMostPlayedIds() {
        // Ties in play count are broken by the latest play: 3 plays at time 200 come before 3
        // plays at time 100, and 5 plays come before both.
        return ids("timeplayed > 0", "timeplayed DESC, lastplayed DESC");
    }

    /**
     * Played songs, latest play first.
     */
    public long[] getRecentlyPlayedIds() {
        return ids("timeplayed > 0", "lastplayed DESC");
    }

    private synchronized long[] ids(String selection, String order) {
        Cursor cursor = getReadableDatabase().query("favourites", new String[]{"songid"}, selection, null,
                null, null, order);
        try {
            // The array is sized from the row count first, then filled in cursor order; an empty
            // result gives an empty array, never null.
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        } finally {
            cursor.close();
        }
    }
}
