/*
 * Base for the app's list fragments. It keeps the hosting activity, the root view and the
 * RecyclerView for subclasses. refreshData redraws every row through the adapter. initRecyclerView
 * wires a TrackScrollListener that tells an OnSongClickListener to pause image loading while the
 * list moves and to resume it at rest.
 */
package us.music.base;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import us.music.listeners.OnSongClickListener;
import us.music.listeners.TrackScrollListener;
import us.music.utils.Preferences;

/**
 * A list fragment: it holds its activity, root view and list, and pauses the list's artwork
 * loading while it scrolls (setting "pause_on_scroll").
 */
public abstract class BaseFragment extends Fragment {

    public AppCompatActivity activity;
    protected View rootView;
    protected RecyclerView recyclerView;

    /**
     * The listener currently attached to a list; it is kept so a later initRecyclerView call can
     * detach it first.
     */
    private RecyclerView.OnScrollListener pauseOnScrollListener;

    /**
     * Sets the fragment's views up; subclasses extend it once their list has its layout manager.
     */
    protected void initViews() {
    }

    /**
     * Redraws the list's rows, as after "player.refresh" (theme, artwork or display settings).
     */
    protected void refreshData() {
        // Does nothing before the list or its adapter is set, so it is harmless when called early.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * With "pause_on_scroll" set, the listener's artwork loading pauses while list scrolls and
     * resumes when it stops. Run again when the setting changes ("Main1.LIST_CHANGED").
     */
    protected void initRecyclerView(RecyclerView list, AppCompatActivity activity, final OnSongClickListener listener) {
        // Detaching the old listener first keeps repeated calls from stacking several listeners on
        // the list. Without it, each change of the setting would add one more.
        if (pauseOnScrollListener != null) {
            list.removeOnScrollListener(pauseOnScrollListener);
            pauseOnScrollListener = null;
        }
        // The setting defaults to on. When it is off, no listener stays attached, so artwork loads
        // during scrolling too.
        if (Preferences.getInstance(activity).getBoolean("pause_on_scroll", true)) {
            pauseOnScrollListener = new TrackScrollListener() {
                @Override
                public void onIdle() {
                    listener.resumeImageLoading();
                }

                @Override
                public void onScrolling() {
                    listener.pauseImageLoading();
                }
            };
            list.addOnScrollListener(pauseOnScrollListener);
        }
    }
}
