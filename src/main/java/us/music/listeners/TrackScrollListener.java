/*
 * Turns RecyclerView scroll-state changes into two callbacks that each fire only on a change
 * between moving and resting.
 */
package us.music.listeners;

import android.support.v7.widget.RecyclerView;

/**
 * Tells a track list when it comes to rest and when it starts moving, once per change.
 */
public abstract class TrackScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Starts false because a new list is at rest. Dragging and settling both count as scrolling,
     * so going from a drag into a settle fires nothing.
     */
    private boolean scrolling;

    public abstract void onIdle();

    public abstract void onScrolling();

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        final boolean nowScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
        if (nowScrolling != scrolling) {
            scrolling = nowScrolling;
            if (nowScrolling) {
                onScrolling();
            } else {
                onIdle();
            }
        }
    }
}
