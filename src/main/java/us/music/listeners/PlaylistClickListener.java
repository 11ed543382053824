/*
 * Callbacks for a playlist row: the options menu is given the anchor view and the playlist, and
 * opening is given the row's position.
 */
package us.music.listeners;

import android.view.View;

import us.music.model.Playlist2;

/**
 * Taps on a playlist row: the options button and the row itself.
 */
public interface PlaylistClickListener {

    void showPlaylistMenu(View view, Playlist2 playlist);

    void openPlaylist(int position);
}
