/*
 * Adapts the queue adapter's callbacks to PlayQueueActivity methods. Each event is a single call.
 */
package us.zalmenix.tubeplayer.activities;

import android.view.View;

import us.music.model.Song;
import us.zalmenix.tubeplayer.adapter.QueueAdapter;

/**
 * Forwards queue adapter events to the activity. Positions and the from/to indexes are passed on
 * unchanged.
 */
final class QueueActionForwarder implements QueueAdapter.QueueActionListener {
    /**
     * The activity that receives every event; it is set once, at construction.
     */
    final PlayQueueActivity activity;

    QueueActionForwarder(PlayQueueActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSwipeMoved(int position) {
        // A swipe to the left is handled by onQueueItemSwipedLeft.
        activity.onQueueItemSwipedLeft(position);
    }

    @Override
    public final void onSwipeRemoved(int position) {
        // A swipe to the right runs the other swipe action for the row, not the left one.
        activity.onQueueItemSwipedRight(position);
    }

    @Override
    public final void onViewClick(View row) {
        // Passes the row view itself; the activity works out which queue item it belongs to.
        activity.playQueueItem(row);
    }

    @Override
    public final void onItemMove(Song item, int from, int to) {
        // The moved Song is passed along with both indexes, so the activity gets the item and its
        // old and new places together.
        activity.moveSong(item, from, to);
    }
}
