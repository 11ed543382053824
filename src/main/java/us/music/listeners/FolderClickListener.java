/*
 * Callbacks for a folder row. Play is given the folder's path and playAll, the menu is given the
 * row's view, folder and position, and open is given the position.
 */
package us.music.listeners;

import android.view.View;

import us.music.model.Playlist;

/**
 * Taps on a folder row: its artwork plays the folder, its options button opens the folder menu
 * and the row opens the folder.
 */
public interface FolderClickListener {

    void playFolder(String path, int playAll);

    void showFolderMenu(View view, Playlist folder, int position);

    void openFolder(int position);
}
