/*
 * Stores equalizer presets, the current band levels and the effect settings in one SQLite
 * database, reached through a singleton tied to the application context. Presets are named rows of
 * seven bands. Levels and effects are each written with insert once, while the matching has check
 * finds no row, and with update after that; update rewrites every row. Band columns are always
 * read and written through BANDS, so its order is the order of every level array. Empty tables
 * give default arrays, except that getPreset returns null.
 */
package us.zalmenix.tubeplayer.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import us.zalmenix.tubeplayer.R;

/**
 * Equalizer presets (seven seek bar positions each, 16 is flat), the current equalizer levels and
 * the sound effect values, each of the last two kept in a single row.
 */
public final class PresetDatabase extends SQLiteOpenHelper {

    /**
     * Both bandValues and readBands index this array, so array entry i always maps to column
     * band<i>.
     */
    private static final String[] BANDS = {"band0", "band1", "band2", "band3", "band4", "band5", "band6"};
    /**
     * Replaced when a different application context is passed; getInstance is synchronized, so
     * threads share one instance.
     */
    private static PresetDatabase instance;
    private final Context context;

    private PresetDatabase(Context context) {
        // Version 1: onCreate runs only when the database file does not exist yet, and onUpgrade
        // is never reached at this version.
        super(context, "presets.db", null, 1);
        this.context = context;
    }

    public static synchronized PresetDatabase getInstance(Context context) {
        // The check is by identity against the application context the instance was built with;
        // any other one builds a new helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PresetDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String bands = " band0 INTEGER, band1 INTEGER, band2 INTEGER, band3 INTEGER, band4 INTEGER, band5 INTEGER, band6 INTEGER";
        // AUTOINCREMENT ids only grow, so _id order is the order presets were added, which
        // getPresets and getPresetNames sort by.
        db.execSQL("CREATE TABLE presets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT," + bands + ")");
        // Levels and effects have no name column, as each holds a single row.
        db.execSQL("CREATE TABLE levels (_id INTEGER PRIMARY KEY," + bands + ")");
        db.execSQL("CREATE TABLE effects (_id INTEGER PRIMARY KEY, virtualizer INTEGER, bassboost INTEGER,"
                + " reverb INTEGER, loudness INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues bandValues(int... levels) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < BANDS.length; i++) {
            // levels must have at least seven entries, or this index throws
            // ArrayIndexOutOfBoundsException.
            values.put(BANDS[i], levels[i]);
        }
        return values;
    }

    private int[] readBands(String table, String selection, String[] args, int[] fallback) {
        // Sorted by _id, so if several rows match, the first one added is read; column i of the
        // projection is band i.
        Cursor cursor = getReadableDatabase().query(table, BANDS, selection, args, null, null, "_id");
        try {
            // With no row the fallback is returned as it is; the finally block still closes the
            // cursor.
            if (!cursor.moveToFirst()) {
                return fallback;
            }
            int[] levels = new int[BANDS.length];
            for (int i = 0; i < levels.length; i++) {
                levels[i] = cursor.getInt(i);
            }
            return levels;
        } finally {
            cursor.close();
        }
    }

    private boolean hasRow(String table) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"_id"}, null, null, null, null, null);
        try {
            // Any row at all counts; its values are not looked at.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public Cursor getPresets() {
        // The caller owns the returned cursor and must close it. A null projection returns every
        // column, including _id and name.
        return getReadableDatabase().query("presets", null, null, null, null, null, "_id");
    }

    public void addPreset(String name, int b0, int b1, int b2, int b3, int b4, int b5, int b6) {
        ContentValues values = bandValues(b0, b1, b2, b3, b4, b5, b6);
        values.put("name", name);
        // No check for an existing name, so duplicates can be added; getPreset then reads the
        // oldest one and deletePreset removes them all.
        getWritableDatabase().insert("presets", null, values);
    }

    public void deletePreset(String name) {
        // Removes every preset with exactly this name; no match deletes nothing.
        getWritableDatabase().delete("presets", "name = ?", new String[]{name});
    }

    /**
     * Null when there is no preset of that name.
     */
    public int[] getPreset(String name) {
        return readBands("presets", "name = ?", new String[]{name}, null);
    }

    /**
     * Entry 0 stands for the levels as they are and names no preset; the presets follow in the
     * order they were added.
     */
    public String[] getPresetNames(Context context) {
        Cursor cursor = getReadableDatabase().query("presets", new String[]{"name"}, null, null, null, null, "_id");
        try {
            // One slot more than there are rows. E.g. 2 presets give a 3-entry array, with the
            // custom label at 0 and the presets at 1 and 2.
            String[] names = new String[cursor.getCount() + 1];
            names[0] = context.getString(R.string.custom_preset);
            for (int i = 1; cursor.moveToNext(); i++) {
                names[i] = cursor.getString(0);
            }
            return names;
        } finally {
            cursor.close();
        }
    }

    public boolean hasLevels() {
        return hasRow("levels");
    }

    public void insertLevels(int b0, int b1, int b2, int b3, int b4, int b5, int b6) {
        getWritableDatabase().insert("levels", null, bandValues(b0, b1, b2, b3, b4, b5, b6));
    }

    public void updateLevels(int b0, int b1, int b2, int b3, int b4, int b5, int b6) {
        // With no where clause every row is updated, and nothing changes while the table is empty,
        // so insertLevels must come first when hasLevels is false.
        getWritableDatabase().update("levels", bandValues(b0, b1, b2, b3, b4, b5, b6), null, null);
    }

    /**
     * The saved levels, or all bands flat (16) before any were saved.
     */
    public int[] getLevels() {
        return readBands("levels", null, null, new int[]{16, 16, 16, 16, 16, 16, 16});
    }

    public boolean hasEffects() {
        return hasRow("effects");
    }

    private static ContentValues effectValues(int virtualizer, int bassBoost, int reverb, int loudness) {
        ContentValues values = new ContentValues(4);
        values.put("virtualizer", virtualizer);
        values.put("bassboost", bassBoost);
        values.put("reverb", reverb);
        values.put("loudness", loudness);
        return values;
    }

    public void insertEffects(int virtualizer, int bassBoost, int reverb, int loudness) {
        getWritableDatabase().insert("effects", null, effectValues(virtualizer, bassBoost, reverb, loudness));
    }

    public void updateEffects(int virtualizer, int bassBoost, int reverb, int loudness) {
        // As with levels, this updates every row and changes nothing until insertEffects has
        // written one.
        getWritableDatabase().update("effects", effectValues(virtualizer, bassBoost, reverb, loudness), null, null);
    }

    /**
     * The saved effects as {bass boost, reverb position, virtualizer, loudness}, all 0 before any
     * were saved.
     */
    public int[] getEffects() {
        Cursor cursor = getReadableDatabase().query("effects",
                new String[]{"bassboost", "reverb", "virtualizer", "loudness"}, null, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return new int[4];
            }
            return new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)};
        } finally {
            cursor.close();
        }
    }
}
