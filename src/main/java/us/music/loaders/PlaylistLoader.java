/*
 * Loads playlists through QueueUtils.getPlaylists with no selection. The first flag is !userOnly,
 * so smart playlists are included unless only the user's own are asked for.
 */
package us.music.loaders;

import android.content.Context;

import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Playlist2;
import us.music.utils.QueueUtils;

/**
 * The smart playlists followed by the user's playlists, or with userOnly the user's alone.
 */
public class PlaylistLoader extends BaseLoader<List<Playlist2>> {

    private final boolean userOnly;

    public PlaylistLoader(Context context, boolean userOnly) {
        super(context);
        this.userOnly = userOnly;
    }

    @Override
    public List<Playlist2> loadInBackground() {
        return QueueUtils.getPlaylists(getContext(), !userOnly, null, null);
    }
}
