/*
 * Callback for an album's options button, given the anchor view and the album.
 */
package us.music.listeners;

import android.view.View;

import us.music.model.Album;

/**
 * The options button of an album row or header.
 */
public interface AlbumClickListener {

    void showItemMenu(View view, Album album);
}
