/*
 * Holds at most one ActionMode at a time. update starts it on the first call and retitles it with
 * the count, and finish ends it. ModeCallback builds the menu and forwards item clicks and the end
 * of the mode to the ActionCallback. The actionMode field is cleared only in onDestroyActionMode,
 * so an update after the mode ends, by finish or by the user, starts a new one.
 */
package us.zalmenix.tubeplayer.notification;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import us.zalmenix.tubeplayer.R;

/**
 * The multi-select action mode of the library lists: add to queue, add to playlist, play next,
 * delete and select all, with "N selected" as its title. Item ids are the string resource ids, as
 * in the song list's own action mode.
 */
public final class ActionModeHelper {

    private final ActionCallback callback;
    /**
     * Null while no mode is showing.
     */
    private ActionMode actionMode;

    public ActionModeHelper(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the action mode on the host activity, an AppCompatActivity, at the first call, then
     * titles it with the selected count.
     */
    public void update(Context context, int selectedCount) {
        if (actionMode == null) {
            // The context must be an AppCompatActivity, or the cast throws ClassCastException;
            // startSupportActionMode may return null, hence the check below.
            actionMode = ((AppCompatActivity) context).startSupportActionMode(new ModeCallback());
        }
        if (actionMode != null) {
            // E.g. with 3 selected, the no_of_selected string is formatted with 3.
            actionMode.setTitle(context.getString(R.string.no_of_selected, selectedCount));
        }
    }

    /**
     * Ends the action mode; the callback's onDestroyActionMode follows.
     */
    public void finish() {
        if (actionMode != null) {
            // Does nothing when no mode is active, so extra calls have no effect.
            actionMode.finish();
        }
    }

    public interface ActionCallback {
        boolean onActionItemClicked(MenuItem item);

        void onDestroyActionMode();
    }

    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The item ids are the string resource ids themselves, so the callback can switch on
            // R.string values. Add to queue has order 0 and the rest share order 1.
            menu.add(0, R.string.add_to_queue, 0, R.string.add_to_queue)
                    .setIcon(R.drawable.ic_add_to_queue_white_24dp);
            menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist)
                    .setIcon(R.drawable.ic_playlist_add_white_24dp);
            menu.add(0, R.string.play_next, 1, R.string.play_next)
                    .setIcon(R.drawable.ic_queue_play_next_white_24dp);
            menu.add(0, R.string.delete, 1, R.string.delete)
                    .setIcon(R.drawable.ic_delete_white_24dp);
            menu.add(0, R.string.select_all, 1, R.string.select_all)
                    .setIcon(R.drawable.ic_select_all_white_24dp);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu built in onCreateActionMode is left unchanged when it
            // is prepared again.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The callback's answer decides whether the click counts as handled.
            return callback.onActionItemClicked(item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before the callback is told, so a callback that calls update starts a new
            // mode.
            actionMode = null;
            callback.onDestroyActionMode();
        }
    }
}
