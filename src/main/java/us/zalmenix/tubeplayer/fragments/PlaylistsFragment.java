/*
 * Lists playlists in a RecyclerView filled by support loader 5, with a popup per playlist for
 * playing, play-next, queueing, shuffling, adding to a playlist, renaming and deleting, plus
 * overflow items for creating a playlist or switching layout. It follows the same lifecycle
 * pattern as the folder list: initViews registers a receiver and starts the loader if
 * write-storage permission is held, and onDestroyView undoes both and clears activity. Broadcasts
 * restart the loader so the list is rebuilt. Playlists with a negative id get a different popup
 * menu and open in BrowseTrackActivity instead of PlaylistTrackActivity.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseTrackActivity;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.activities.PlaylistTrackActivity;
import us.zalmenix.tubeplayer.adapter.PlaylistAdapter;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;
import us.music.base.BaseFragment;
import us.music.listeners.PlaylistClickListener;
import us.music.loaders.PlaylistLoader;
import us.music.model.Playlist2;
import us.music.utils.DialogUtils;
import us.music.utils.PermissionUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.permissions.Permission;

public class PlaylistsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Playlist2>>,
        PlaylistClickListener {

    /**
     * Null until the first non-empty load or a layout switch.
     */
    private PlaylistAdapter adapter;
    /**
     * Replaced by a fresh instance in each initViews before it is registered.
     */
    private BroadcastReceiver receiver = new PlaylistReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.songslist);

        // If no activity is attached yet, onActivityCreated runs initViews instead, guarded by the
        // activity field it sets.
        if (getActivity() != null)
            initViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Id 5 must match initLoader and restartLoader; activity is cleared only after both
        // releases, which need it.
        activity.getSupportLoaderManager().destroyLoader(5);

        activity.unregisterReceiver(receiver);

        activity = null;
        Log.e("destroy", "called");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void initViews() {

        activity = (AppCompatActivity) getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        super.initViews();
        setHasOptionsMenu(true);

        // onDestroyView unregisters whichever instance the field holds, which is the one
        // registered here.
        receiver = new PlaylistReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("Main1.UPDATE_PLAYLIST_INTENT");
        iFilter.addAction("MusicService.REFRESH");
        iFilter.addAction("player.refresh");
        iFilter.addAction("Main1.LIST_CHANGED");
        activity.registerReceiver(receiver, iFilter);
        // Unlike the folder list, the receiver is registered before the loader starts; without the
        // permission only the receiver is set up.
        if (PermissionUtils.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            activity.getSupportLoaderManager().initLoader(5, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null)
            initViews();
    }

    public final void reloadData() {
        // Discards the current loader and builds a new one through onCreateLoader.
        activity.getSupportLoaderManager().restartLoader(5, null, this);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();
            // command and id are only logged; id is -1 when the extra is absent.
            String command = intent.getStringExtra("command");
            long id = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);
            if ("Main1.UPDATE_PLAYLIST_INTENT".equals(action)) {
                reloadData();
            } else if ("player.refresh".equals(action)) {
                // A player refresh runs refreshData and then reloads the playlists.
                refreshData();
                reloadData();
            } else if ("MusicService.REFRESH".equals(action)) {
                reloadData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host must be a PlayQueueActivity, or this cast throws. The extra menus are added
        // only while the drawer is closed, and the up item is hidden whenever it is present.
        PlayQueueActivity ma = ((PlayQueueActivity) activity);
        if (!ma.isDrawerOpen()) {
            if (!"free".equalsIgnoreCase("pluto"))
                inflater.inflate(R.menu.view_as, menu);

            inflater.inflate(R.menu.create_playlist, menu);

        }
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (menu.findItem(R.id.up) != null)
            menu.findItem(R.id.up).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.create_playlist:
                // The create dialog is built with null and 0 arguments and shown through
                // DialogUtils.
                DialogUtils.show(activity, PlaylistUtils.buildCreatePlaylistDialog(activity, null, 0));
                return true;


            case R.id.menu_view_as_simple:
                // Layout preference: 0 for the simple list, 1 for cards, saved before the adapter
                // is rebuilt.
                Preferences.getInstance(activity).putInt("playlist_layout", 0);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_cards:
                Preferences.getInstance(activity).putInt("playlist_layout", 1);
                rebuildAdapter();
                return true;

        }
        // Unlisted items return false without calling the superclass.
        return false;
    }

    /**
     * Carries the current playlists into a new adapter, or attaches an empty one if none exists,
     * detaching the old adapter first.
     */
    private void rebuildAdapter() {

        if (adapter == null) {
            adapter = new PlaylistAdapter(activity, new ArrayList<Playlist2>(), PlaylistsFragment.this);

            if (recyclerView.getAdapter() != null)
                recyclerView.setAdapter(null);
            recyclerView.setAdapter(adapter);

        } else {
            List<Playlist2> playlists = adapter.getPlaylists();
            adapter = new PlaylistAdapter(activity, playlists, PlaylistsFragment.this);


            if (recyclerView.getAdapter() != null)
                recyclerView.setAdapter(null);

            recyclerView.setAdapter(adapter);

        }
    }

    @Override
    public Loader<List<Playlist2>> onCreateLoader(int id, Bundle args) {
        // The two literals differ, so the loader is always given false.
        return new PlaylistLoader(activity, "free".equalsIgnoreCase("pluto"));
    }

    @Override
    public void onLoadFinished(Loader<List<Playlist2>> loader, List<Playlist2> playlists) {
        // A null list and an empty list both show the empty_music message and clear any existing
        // rows.
        if (playlists != null && !playlists.isEmpty()) {
            rootView.findViewById(R.id.empty).setVisibility(View.GONE);
            if (adapter == null) {
                adapter = new PlaylistAdapter(activity, playlists, PlaylistsFragment.this);
            } else {
                adapter.setPlaylists(playlists);
            }
            // Attached only when the list has none, so later loads refresh the same adapter.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            TextView emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setText(activity.getString(R.string.empty_music));
            emptyView.setVisibility(View.VISIBLE);
            if (adapter != null)
                adapter.clearPlaylists();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Playlist2>> loader) {
        // Loader data is no longer valid, so any rows are dropped.
        if (adapter != null)
            adapter.clearPlaylists();
    }

    @Override
    public final void showPlaylistMenu(View v, final Playlist2 playlist) {
        PopupMenu menu = new PopupMenu(activity, v);

        // Negative ids use the second popup menu; openPlaylist applies the same split.
        if (playlist.getId() < 0)
            menu.inflate(R.menu.playlist_fragment_menu2);
        else
            menu.inflate(R.menu.playlist_fragment_menu);
        if (DialogUtils.preparePopupMenu(activity, menu)) {
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.play:
                            // Each play action fetches the ids fresh; a null array skips playback
                            // but still returns true. Mode pairs: play 0,0; play next 1,1; add to
                            // queue 2,2; shuffle 3,0.
                            final long[] playqueue1 = QueueUtils.getPlaylistSongIds(activity, playlist.getId());
                            if (playqueue1 != null) {
                                MusicUtils.playTracks(playqueue1, 0, 0);
                            }
                            return true;
                        case R.id.play_next:
                            final long[] playnext = QueueUtils.getPlaylistSongIds(activity, playlist.getId());
                            if (playnext != null) {
                                MusicUtils.playTracks(playnext, 1, 1);
                            }
                            return true;
                        case R.id.add_to_queue:
                            final long[] playqueue = QueueUtils.getPlaylistSongIds(activity, playlist.getId());
                            if (playqueue != null) {
                                MusicUtils.playTracks(playqueue, 2, 2);
                            }
                            return true;
                        case R.id.shuffle_all:
                            final long[] playqueue2 = QueueUtils.getPlaylistSongIds(activity, playlist.getId());
                            if (playqueue2 != null) {
                                MusicUtils.playTracks(playqueue2, 3, 0);
                            }
                            return true;

                        case R.id.add_to_playlist:
                            // Ids are fetched and handed straight to addToPlaylist.
                            PlaylistUtils.addToPlaylist(activity, QueueUtils.getPlaylistSongIds(activity, playlist.getId()));
                            return true;
                        case R.id.rename_playlist:
                            // Rename and delete dialogs both receive the playlist's id and name.
                            DialogUtils.show(activity, PlaylistUtils.buildPlaylistDialog(activity, playlist.getId(), playlist.getName()));
                            return true;
                        case R.id.delete_playlist_name:
                            DialogUtils.show(activity, PlaylistUtils.buildDeletePlaylistDialog(activity, playlist.getId(), playlist.getName(), null));
                            return true;
                    }
                    // Items not in the switch are reported as unhandled.
                    return false;
                }
            });
        }
    }

    @Override
    public final void openPlaylist(int position) {
        // Taps before the adapter exists do nothing.
        if (adapter != null) {
            Playlist2 playlist = adapter.getItem(position);
            Intent intent;
            // A negative id opens BrowseTrackActivity, any other id PlaylistTrackActivity; both
            // receive the same three extras.
            if (playlist.getId() < 0)
                intent = new Intent(activity, BrowseTrackActivity.class);
            else
                intent = new Intent(activity, PlaylistTrackActivity.class);
            intent.putExtra("playlist_id", playlist.getId());
            intent.putExtra("playlist", playlist.getName());
            intent.putExtra("no_of_songs", playlist.getSongCount());
            IntentUtils.launch(activity, intent, R.string.no_app_found);

        }

    }
}
