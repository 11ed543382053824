/*
 * Handles the popup menu of one queue row. Each choice is sent either to a PlayQueueActivity
 * method or to PlaylistUtils. The song and position captured when the menu was built are used.
 */
package us.zalmenix.tubeplayer.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import us.music.model.Song;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * The menu items must be created with these string resource ids as their item ids. Any other id is
 * ignored.
 */
final class QueueItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Used for the navigation, share, delete and remove actions.
     */
    final PlayQueueActivity activity;

    QueueItemMenuListener(PlayQueueActivity activity, Song song, int position) {
        this.activity = activity;
        // The song and its position are fixed when the menu is built. Remove uses the position;
        // every other action uses the song.
        this.song = song;
        this.position = position;
    }

    /**
     * Set once in the constructor; it is not refreshed if the queue changes while the menu is
     * open.
     */
    final Song song;
    /**
     * Only R.string.remove reads this.
     */
    final int position;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.string.play :
                // Play goes through the static PlayQueueActivity.playTrack, not the activity
                // instance.
                PlayQueueActivity.playTrack(song);
                break;
            case R.string.go_artist :
                activity.browseArtist(song);
                break;
            case R.string.go_album :
                activity.browseAlbum(song);
                break;
            case R.string.share :
                activity.shareTrack(song);
                break;
            case R.string.add_to_playlist :
                PlaylistUtils.addToPlaylist(activity, song.getId());
                break;
            case R.string.delete :
                activity.confirmDelete(song);
                break;
            case R.string.remove :
                // Removes by the position captured when the menu was built, not by looking the
                // song up again.
                activity.removeSongAt(position);
                break;
        }
        // Returns false even when an item was handled.
        return false;
    }
}
