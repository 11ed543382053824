/*
 * Hooks that the scroll listener from BaseFragment.initRecyclerView calls as a list starts and
 * stops moving.
 */
package us.music.listeners;

/**
 * A list fragment whose artwork loading BaseFragment.initRecyclerView pauses while the list
 * scrolls and resumes when it comes to rest.
 */
public interface OnSongClickListener {

    void pauseImageLoading();

    void resumeImageLoading();
}
