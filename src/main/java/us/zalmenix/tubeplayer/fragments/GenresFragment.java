/*
 * Lists music genres and plays them from a tap or a popup menu. Setup follows the same two-path
 * pattern as the album tab: initViews runs from onCreateView when an activity is attached,
 * otherwise from onActivityCreated. It sets activity, starts the loader when storage permission is
 * granted, picks the layout manager and registers the receiver. onLoadFinished creates or refills
 * the adapter, and onDestroyView stops the loader and unregisters the receiver before clearing
 * activity.
 */
package us.zalmenix.tubeplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import us.music.base.BaseFragment;
import us.music.listeners.AlbumClickHandler;
import us.music.listeners.GenreClickListener;
import us.music.listeners.OnSongClickListener;
import us.music.model.Genre;
import us.music.utils.DialogUtils;
import us.music.utils.PermissionUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.permissions.Permission;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.GenreAdapter;
import us.zalmenix.tubeplayer.adapter.SpacingDecoration;
import us.zalmenix.tubeplayer.loader.GenreLoader;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * Genre tab of the library (tab id 2). Genres come from loader id 3 and show in the "genre_layout"
 * style. A tap plays the genre; its menu plays, queues, shuffles or adds it to a playlist.
 */
public class GenresFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Genre>>,
        GenreClickListener, OnSongClickListener, AlbumClickHandler {
    /**
     * Created on the first non-empty load and refilled on later loads, never replaced.
     */
    private GenreAdapter adapter;
    /**
     * One instance per fragment. It is registered in initViews and unregistered in onDestroyView,
     * so those two calls must stay paired.
     */
    private RefreshReceiver refreshReceiver = new RefreshReceiver();

    private final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The filter lets in only REFRESH and player.refresh. Every non-REFRESH action is
            // therefore player.refresh, which reloads the adapter's layout without a requery.
            if ("MusicService.REFRESH".equals(intent.getAction())) {
                activity.getSupportLoaderManager().restartLoader(3, null, GenresFragment.this);
            } else if (adapter != null) {
                adapter.reloadLayout(context);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.songslist);
        // When no activity is attached yet, onActivityCreated runs initViews instead.
        if (getActivity() != null) {
            initViews();
        }
        return rootView;
    }

    @Override
    protected final void initViews() {
        activity = (AppCompatActivity) getActivity();
        if (PermissionUtils.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            activity.getSupportLoaderManager().initLoader(3, null, this);
        }
        final Preferences preferences = Preferences.getInstance(activity);
        // Read once and shared by both grid managers; the linear branch ignores it. For example,
        // genre_count 3 gives three spans in either grid kind.
        final int columns = preferences.getColumnCount(activity, "genre_count");
        if (preferences.isListLayout("genre_layout")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else if (preferences.isGridLayout("genre_layout")) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, columns));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        }
        super.initViews();
        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.space)));
        initRecyclerView(recyclerView, activity, this);
        final IntentFilter filter = new IntentFilter("player.refresh");
        filter.addAction("MusicService.REFRESH");
        // The receiver is registered on the activity, so onDestroyView must unregister it before
        // activity is set to null.
        activity.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null activity means initViews has not run. The check keeps the receiver from being
        // registered twice.
        if (activity == null) {
            initViews();
        }
    }

    @Override
    public void onDestroyView() {
        // The teardown uses activity, so it comes before the field is cleared.
        activity.getSupportLoaderManager().destroyLoader(3);
        activity.unregisterReceiver(refreshReceiver);
        activity = null;
        super.onDestroyView();
    }

    @Override
    public Loader<List<Genre>> onCreateLoader(final int id, final Bundle args) {
        // Only loader id 3 is ever requested, so the id and args are ignored.
        return new GenreLoader(activity);
    }

    @Override
    public void onLoadFinished(final Loader<List<Genre>> loader, final List<Genre> genres) {
        final TextView empty = (TextView) rootView.findViewById(R.id.empty);
        // Null and empty results both show the empty text and clear old rows while keeping the
        // adapter.
        if (genres == null || genres.isEmpty()) {
            empty.setText(activity.getString(R.string.empty_music));
            empty.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.clearItems();
            }
        } else {
            empty.setVisibility(View.GONE);
            if (adapter == null) {
                adapter = new GenreAdapter(activity, genres, this, this);
            } else {
                adapter.setItems(genres);
            }
            // The adapter is attached only once. Later loads update it in place.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            // Called in both branches, because a new adapter and setItems both replace the whole
            // list.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<Genre>> loader) {
        // The old result must not be used after a reset, so the rows are cleared.
        if (adapter != null) {
            adapter.clearItems();
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Songs are looked up for each tap. A null or empty result plays nothing.
        final long[] ids = QueueUtils.getSongsForGenre(activity, adapter.getItem(position).getId());
        if (ids != null && ids.length > 0) {
            MusicUtils.playTracks(ids, 0, 0);
        }
    }

    @Override
    public final void onItemLongClick(final int position) {
    }

    /**
     * The genre menu holds the same actions as the menu of a folder that cannot be excluded.
     */
    @Override
    public final void onOverflowClick(final View v, final Genre genre) {
        final PopupMenu popup = new PopupMenu(activity, v);
        popup.inflate(R.menu.folder_fragment_menu2);
        if (DialogUtils.preparePopupMenu(activity, popup)) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Ids are fetched before the switch. For a genre with no songs, every item,
                    // known or not, returns true without doing anything.
                    final long[] ids = QueueUtils.getSongsForGenre(activity, genre.getId());
                    if (ids == null || ids.length == 0) {
                        return true;
                    }
                    switch (item.getItemId()) {
                        case R.id.play:
                            MusicUtils.playTracks(ids, 0, 0);
                            return true;
                        case R.id.play_next:
                            MusicUtils.playTracks(ids, 1, 1);
                            return true;
                        case R.id.add_to_queue:
                            MusicUtils.playTracks(ids, 2, 2);
                            return true;
                        case R.id.shuffle_all:
                            MusicUtils.playTracks(ids, 3, 0);
                            return true;
                        case R.id.add_to_playlist:
                            // Song ids are passed directly, since a genre has no playlist helper
                            // of its own here.
                            PlaylistUtils.addToPlaylist(activity, ids);
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }
    }

    @Override
    public final void pauseImageLoading() {
        // Both image callbacks are no-ops until the first non-empty load creates the adapter.
        if (adapter != null) {
            adapter.pauseArtwork();
        }
    }

    @Override
    public final void resumeImageLoading() {
        if (adapter != null) {
            adapter.resumeArtwork();
        }
    }
}
