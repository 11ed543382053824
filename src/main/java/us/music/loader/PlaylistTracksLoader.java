/*
 * Builds the list for picking a playlist's songs. It collects the ids of the playlist's current
 * members into a set, then reads every library song in the media store's default order and marks
 * each one selected if its id is in the set.
 */
package us.music.loader;

import android.content.Context;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import us.music.model.Song;
import us.music.utils.QueueUtils;

/**
 * Every library song, those already in the playlist (if one is given) marked selected.
 */
public class PlaylistTracksLoader extends BaseLoader<List<Song>> {

    private final Long playlistId;

    public PlaylistTracksLoader(Context context, Long playlistId) {
        super(context);
        this.playlistId = playlistId;
    }

    @Override
    public List<Song> loadInBackground() {
        // A set makes each membership check a hash lookup instead of a scan over the playlist's
        // ids.
        Set<Long> members = new HashSet<>();
        // With no playlist the set stays empty, so every song comes back unselected.
        if (playlistId != null) {
            for (long id : QueueUtils.getPlaylistSongIds(getContext(), playlistId)) {
                members.add(id);
            }
        }
        List<Song> songs = QueueUtils.getSongs(getContext(), null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        for (Song song : songs) {
            song.setSelected(members.contains(song.getId()));
        }
        return songs;
    }
}
