package us.zalmenix.tubeplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.d;

public final class SafeCursorLoader extends d {

    public SafeCursorLoader(Context context, Uri uri, String[] projection, String selection) {
        super(context, uri, projection, selection);
    }

    public final Object d() {
        return f();
    }

    /**
     * Any exception from the query is passed to ErrorLogger.logException and null is returned instead, so
     * callers must handle a null cursor.
     */
    public final Cursor f() {
        try {
            return super.f();
        } catch (Exception e) {
            com.crash.report.ErrorLogger.logException(e);
            return null;
        }
    }
}
