package us.zalmenix.tubeplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

public final class SafeCursorLoader extends CursorLoader {

    public SafeCursorLoader(Context context, Uri uri, String[] projection, String selection) {
        super(context, uri, projection, selection, null, null);
    }

    /**
     * Any exception from the query is passed to ErrorLogger.logException and null is returned instead, so
     * callers must handle a null cursor.
     */
    public final Cursor loadInBackground() {
        try {
            return super.loadInBackground();
        } catch (Exception e) {
            com.crash.report.ErrorLogger.logException(e);
            return null;
        }
    }
}
