/*
 * Loads the songs that QueueUtils.getLastAdded returns, in the order it gives them.
 */
package us.music.loaders;

import android.content.Context;

import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Song;
import us.music.utils.QueueUtils;

public class RecentlyAddedLoader extends BaseLoader<List<Song>> {

    public RecentlyAddedLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        return QueueUtils.getLastAdded(getContext());
    }
}
