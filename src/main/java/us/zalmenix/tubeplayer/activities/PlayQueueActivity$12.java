package us.zalmenix.tubeplayer.activities;

import android.view.View;

import us.music.model.Song;
import us.zalmenix.tubeplayer.adapter.QueueAdapter;

/**
 * Forwards queue adapter events to the activity. Positions and the from/to indexes are passed on
 * unchanged.
 */
final class PlayQueueActivity$12 implements QueueAdapter.QueueActionListener {
    final PlayQueueActivity activity;

    PlayQueueActivity$12(PlayQueueActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRowClick(int position) {
        activity.performPreferredAction(position);
    }

    @Override
    public final void onRowLongClick(int position) {
        // A long click runs the alternate action for the row, not the normal one.
        activity.performOtherPreferredAction(position);
    }

    @Override
    public final void onHeaderReady(View headerLayout) {
        activity.applyHeaderBackground(headerLayout);
    }

    @Override
    public final void onItemMoved(Song item, int from, int to) {
        activity.moveSong(item, from, to);
    }
}
