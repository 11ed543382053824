/*
 * Callbacks for a track row, given by position. The options button also gets its anchor view and
 * the song.
 */
package us.music.listeners;

import android.view.View;

import us.music.model.Song;

/**
 * Taps on a track row: a click, a long click (true when handled) and the row's options button.
 */
public interface TrackClickListener {

    void onItemClick(int position);

    boolean onItemLongClick(int position);

    void onOptionsClick(View view, Song song, int position);
}
