/*
 * Callback for a genre row's options button, given the anchor view and the genre.
 */
package us.music.listeners;

import android.view.View;

import us.music.model.Genre;

/**
 * The options button of a genre row.
 */
public interface GenreClickListener {

    void onOverflowClick(View view, Genre genre);
}
