/*
 * Pauses queue artwork loading while the list scrolls and resumes it when the list comes to rest.
 * It reads the activity's queueAdapter field on each event.
 */
package us.zalmenix.tubeplayer.activities;

import us.music.listeners.TrackScrollListener;

/**
 * Ties queue scrolling to the adapter. If the adapter is null, scrolling does nothing.
 */
final class QueueScrollListener extends TrackScrollListener {
    /**
     * Read on every scroll event, so a queueAdapter set later is picked up without re-registering.
     */
    final PlayQueueActivity activity;

    QueueScrollListener(PlayQueueActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIdle() {
        if(activity.queueAdapter != null) {
            // Called when the list comes to rest; onScrolling makes the matching pauseArtwork call.
            activity.queueAdapter.resumeArtwork();
        }
    }

    @Override
    public final void onScrolling() {
        if(activity.queueAdapter != null) {
            // Artwork loading stops during a scroll, until onIdle resumes it.
            activity.queueAdapter.pauseArtwork();
        }
    }
}
