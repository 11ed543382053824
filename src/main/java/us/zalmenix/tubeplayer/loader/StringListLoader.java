/*
 * Loader that returns a list of strings from Preferences, either blacklisted songs or excluded
 * folders, chosen by the type given at construction.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.music.loader.BaseLoader;
import us.music.utils.Preferences;

public final class StringListLoader extends BaseLoader {

    private int type;

    /**
     * Type 0 selects the blacklisted songs; any other value selects the excluded folders.
     */
    public StringListLoader(Context context, int type) {
        super(context);
        this.type = type;
    }

    public final Object loadInBackground() {
        List<String> result;
        if (type == 0) {
            Preferences.getInstance(getContext());
            result = Preferences.getBlacklist(getContext());
        } else {
            Preferences.getInstance(getContext());
            result = Preferences.getExcludedFolders(getContext());
        }
        // A null result becomes an empty list, so callers always receive a list.
        if (result == null) {
            result = new ArrayList<>(0);
        }
        return result;
    }
}
