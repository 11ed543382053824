/*
 * Callbacks for taps and long taps on grid or list items, given by adapter position.
 */
package us.music.listeners;

/**
 * Taps on a grid or list item (album, artist, genre or theme background), by adapter position.
 */
public interface AlbumClickHandler {

    void onItemClick(int position);

    void onItemLongClick(int position);
}
