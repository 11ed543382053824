package us.music.listeners;

import android.view.View;

import us.music.model.Album2;

/**
 * The options button of an artist row.
 */
public interface ArtistClickListener {

    void onOverflowClick(View view, Album2 artist);
}
