/*
 * Callback for an artist row's options button, given the anchor view and the artist.
 */
package us.music.listeners;

import android.view.View;

import us.music.model.Artist;

/**
 * The options button of an artist row.
 */
public interface ArtistClickListener {

    void onOverflowClick(View view, Artist artist);
}
