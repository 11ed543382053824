/*
 * Reads a long from a cursor without failing: a missing cursor and a SQL NULL in the column both
 * come back as 0, so callers need no checks of their own.
 */
package us.music.util;

import android.database.Cursor;

public final class CursorUtils {

    private CursorUtils() {
    }

    /**
     * A null cursor or a null value reads as 0.
     */
    public static long getLong(Cursor cursor, int column) {
        if (cursor == null || cursor.isNull(column)) {
            return 0;
        }
        return cursor.getLong(column);
    }
}
