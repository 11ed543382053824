/*
 * Shows a list of songs in a RecyclerView, loaded by a SongLoader under loader id 0 and bound to a
 * SongAdapter that is created on the first non-empty result and reused afterwards. A tap plays or
 * resumes a track, and a long press starts an action mode for queueing, adding to a playlist or
 * deleting several songs at once. Each row's options button opens a popup of per-song actions,
 * most of them handed to the hosting activity. Sort choices are stored in preferences and applied
 * by restarting the loader. A broadcast receiver, registered in initViews and removed in
 * onDestroyView, reloads the list or redraws the rows of the old and new current track when the
 * player reports changes.
 */
package us.zalmenix.tubeplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import us.music.base.BaseFragment;
import us.music.listeners.OnSongClickListener;
import us.music.listeners.TrackClickListener;
import us.music.loaders.SongLoader;
import us.music.model.Song;
import us.music.utils.DialogUtils;
import us.music.utils.permissions.Permission;
import us.music.utils.PermissionUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.adapter.SongAdapter;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * The hosting activity must be a PlayQueueActivity, because the popup actions, item clicks and
 * options menu cast activity to it and would throw ClassCastException otherwise.
 */
public class SongListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, OnSongClickListener, TrackClickListener {

    /**
     * Stays null until the first non-empty load or a layout switch in rebuildAdapter, so most
     * callers check it before use.
     */
    private SongAdapter songsAdapter;
	/**
	 * Non-null only while multi-select mode is active; onDestroyActionMode resets it, and
	 * onItemClick uses it to choose between toggling selection and playing.
	 */
	private ActionMode actionMode;
	/**
	 * Created with the fragment and reused across view recreations, since initViews registers it
	 * and onDestroyView unregisters it.
	 */
	private PlayerBroadcastReceiver refreshReceiver = new PlayerBroadcastReceiver();

	/**
	 * Selected ids come from QueueUtils over the adapter's full track list. Play next passes 1 for
	 * both arguments and add to queue passes 2, the same codes the popup gives playTrackAt. With
	 * nothing selected, only a toast is shown.
	 */
	private void queueSelected(int queueMode, int queueIndex) {
		if (songsAdapter != null) {
			if (songsAdapter.countSelected() == 0) {
				ToastUtils.show(activity, R.string.select_one_song, Toast.LENGTH_LONG);
			} else {
				long[] list = QueueUtils.getSelectedTrackIds(activity, songsAdapter.getTracks());
				if (list != null) {
					MusicUtils.playTracks(list, queueIndex, queueMode);
				}
			}
		}
	}

	/**
	 * Follows the same checks as queueSelected, then hands the selected ids to
	 * MusicUtils.deleteTracks; a null id array skips the delete.
	 */
	private void deleteSelected() {
		if (songsAdapter != null) {
			if (songsAdapter.countSelected() == 0) {
				ToastUtils.show(activity, R.string.select_one_song, Toast.LENGTH_LONG);
			} else {
				long[] list = QueueUtils.getSelectedTrackIds(activity, songsAdapter.getTracks());
				if (list != null) {
					MusicUtils.deleteTracks(activity, list);
				}
			}
		}
	}

    /**
     * Reached only from the action mode, which is started only after a long press on an adapter
     * row, so the adapter exists here. This method shows no toast when nothing is selected.
     */
    private void addSelectedToPlaylist() {
        PlaylistUtils.addToPlaylist(activity, QueueUtils.getSelectedTrackIds(activity, songsAdapter.getTracks()));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader delivers an untyped result, which is cast to the list that SongLoader
        // produces.
        List<Song> songs = (List<Song>) data;
        if (songs != null && !songs.isEmpty()) {
            rootView.findViewById(R.id.empty).setVisibility(View.GONE);
            // The first non-empty load creates the adapter, and later loads swap the tracks into
            // it so its state is kept. The adapter is attached only when none is attached yet,
            // which leaves one set by rebuildAdapter in place.
            if (songsAdapter == null) {
                songsAdapter = new SongAdapter(activity, songs, this);
            } else {
                songsAdapter.setTracks(songs);
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(songsAdapter);
            }
            songsAdapter.notifyDataSetChanged();
        } else {
            // A null or empty result shows the empty-music text and clears any existing adapter,
            // so old rows are not left on screen.
            TextView empty = (TextView) rootView.findViewById(R.id.empty);
            empty.setText(activity.getString(R.string.empty_music));
            empty.setVisibility(View.VISIBLE);
            if (songsAdapter != null) {
                songsAdapter.clearTracks();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recyclerview, container,
                false);

        // initViews needs the activity, so it runs here only if the fragment is attached;
        // otherwise onActivityCreated runs it.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.songslist);
        if (getActivity() != null) {
            initViews();
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Loader id 0 matches initLoader and restartLoader. The receiver registered in initViews
        // is removed here, before the activity is nulled, because unregistering needs it. A
        // recreated view registers it again through initViews.
        activity.getSupportLoaderManager().destroyLoader(0);
        activity.unregisterReceiver(refreshReceiver);

        activity = null;
        Log.e("destroy","called");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected  final void initViews() {
        // Sets the activity field that the rest of the class relies on and that onActivityCreated
        // checks.
        activity = (AppCompatActivity) getActivity();
        // The load starts here only when storage permission is granted; without it the empty view
        // stays as laid out until reloadSongs restarts the loader.
        if (PermissionUtils.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            activity.getSupportLoaderManager().initLoader(0, null, this);
        }
        setHasOptionsMenu(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        super.initViews();
        initRecyclerView(recyclerView, activity, this);

        // Each action listed here has a branch in PlayerBroadcastReceiver.onReceive; an action
        // added here without a branch there is received and ignored.
        IntentFilter f = new IntentFilter(
                "player.refresh");
        f.addAction("MusicService.REFRESH");
        f.addAction("MusicService.META_CHANGED");
        f.addAction("refresh_track");
        f.addAction("Main1.LIST_CHANGED");
        f.addAction(".FOLDER_EXCLUDED");
        activity.registerReceiver(refreshReceiver, f);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews is deferred to here when onCreateView ran without an attached activity. The
        // activity field serves as the ran-once check, since initViews sets it.
        if (activity == null) {
            initViews();
        }
    }


    /**
     * Does nothing when no mode is active. Finishing leads to onDestroyActionMode, which deselects
     * every song.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }


    /**
     * Example: deselecting the last selected song gives a count of 0, so the mode is finished. The
     * separate null check covers the case where finishing has already cleared actionMode through
     * onDestroyActionMode.
     */
    public final void updateActionModeTitle() {
        int selectedCount = songsAdapter.countSelected();
        boolean hasSelectedSongs = (selectedCount > 0);
        if (!hasSelectedSongs && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(activity.getResources().getString(
                    R.string.no_of_selected, selectedCount));
        }
    }

    @Override
    public final void onOptionsClick(View view, final Song song, int songIndex) {
        // Each item uses its string resource id as the item id, so the switch below matches on the
        // same R.string values.
        PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, R.string.play, 1, R.string.play);
        menu.add(Menu.NONE, R.string.play_next, 1,
                R.string.play_next);
        menu.add(Menu.NONE, R.string.add_to_queue, 1,
                R.string.add_to_queue);
        menu.add(Menu.NONE, R.string.add_to_playlist, 1,
                R.string.add_to_playlist);
        menu.add(Menu.NONE, R.string.add_to_blacklist, 1,
                R.string.add_to_blacklist);
        menu.add(Menu.NONE, R.string.share, 1, R.string.share);
        menu.add(Menu.NONE, R.string.delete, 1, R.string.delete);
        menu.add(Menu.NONE, R.string.details, 1, R.string.details);
        menu.add(Menu.NONE, R.string.go_album, 1, R.string.go_album);
        menu.add(Menu.NONE, R.string.go_artist, 1, R.string.go_artist);
        menu.add(Menu.NONE, R.string.ringtone, 1, R.string.ringtone);
        menu.add(Menu.NONE, R.string.action_search, 1, R.string.action_search);
        // The click listener is attached only when DialogUtils.preparePopupMenu shows the menu.
        if (DialogUtils.preparePopupMenu(activity, popup)) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public final boolean onMenuItemClick(
                        MenuItem item) {
                    switch (item.getItemId()) {

                        case R.string.play:
                            ((PlayQueueActivity)activity)
                                    .playTrack(song);
                            break;
                        case R.string.play_next:
                            ((PlayQueueActivity)activity).playTrackAt(
                                    song, 1, 1);
                            break;
                        case R.string.add_to_queue:
                            ((PlayQueueActivity)activity)
                                    .playTrackAt(song, 2, 2);
                            break;
                        case R.string.add_to_playlist:
                            PlaylistUtils
                                    .addToPlaylist(activity, song.getId());
                            break;
                        case R.string.add_to_blacklist:
                            Preferences.getInstance(activity);
                            // The third argument is false, because the two literals differ. The
                            // song is then removed from the adapter so it disappears at once
                            // without a reload.
                            Preferences
                                    .addToBlacklist(song, activity,"free".equalsIgnoreCase("pluto"));
                            songsAdapter.removeTrack(song);
                            break;
                        case R.string.share:
                            ((PlayQueueActivity)activity).shareTrack(song);
                            break;
                        case R.string.details:
                            ((PlayQueueActivity)activity).editTrackInfo(song);
                            break;
                        case R.string.go_album:
                            ((PlayQueueActivity)activity).browseAlbum(song);
                            break;
                        case R.string.go_artist:
                            ((PlayQueueActivity)activity).browseArtist(song);
                            break;
                        case R.string.ringtone:
                            ((PlayQueueActivity)activity)
                                    .setAsRingtone(activity, song);
                            break;
                        case R.string.action_search:
                            ((PlayQueueActivity)activity)
                                    .searchMedia(song);
                            break;
                        case R.string.delete:
                            ((PlayQueueActivity)activity)
                                    .confirmDelete(song);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    public final void reloadSongs() {
        // Restarts loader 0, which drops the current load and calls onCreateLoader again. The
        // permission check in initViews is not repeated here.
        activity.getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                          MenuInflater inflater) {
        // Sort and view-as menus are added only while the drawer is closed. The view-as negation
        // is always true, since the two literals differ.
        if (!((PlayQueueActivity)activity).isDrawerOpen()) {
            inflater.inflate(R.menu.song_sort_by, menu);
            if (!"free".equalsIgnoreCase("pluto"))
				inflater.inflate(R.menu.view_as, menu);
        }
        // The up item can come from a menu inflated elsewhere, so it is looked up before it is
        // hidden.
        if (menu.findItem(R.id.up) != null) {
            menu.findItem(R.id.up).setVisible(false);
        }
        menu.findItem(R.id.action_search);
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every load builds a SongLoader with null for each filter
        // argument.
        return new SongLoader(activity, null,
                null, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's data is no longer valid, so the adapter drops its tracks rather than keep
        // showing them.
        if (songsAdapter != null) {
            songsAdapter.clearTracks();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Default sorting shares the A-to-Z case, ordering by MediaStore's title key.
            case R.id.menu_sort_by_default:
                // falls through
            case R.id.menu_sort_by_az:
                applySortOrder(MediaStore.Audio.AudioColumns.TITLE_KEY);
                break;
            case R.id.menu_sort_by_za:
                // Appending " DESC" to a column name gives a descending order clause. Duration and
                // year have only descending choices, so the longest and newest tracks come first.
                applySortOrder(MediaStore.Audio.AudioColumns.TITLE_KEY
                        + " DESC");
                break;
            case R.id.menu_sort_by_artist:
                applySortOrder(MediaStore.Audio.AudioColumns.ARTIST);
                break;
            case R.id.menu_sort_by_artist_za:
                applySortOrder(MediaStore.Audio.AudioColumns.ARTIST
                        + " DESC");
                break;
            case R.id.menu_sort_by_album:
                applySortOrder(MediaStore.Audio.AudioColumns.ALBUM);
                break;
            case R.id.menu_sort_by_album_za:
                applySortOrder(MediaStore.Audio.AudioColumns.ALBUM
                        + " DESC");
                break;
            case R.id.menu_sort_by_duration:
                applySortOrder(MediaStore.Audio.AudioColumns.DURATION
                        + " DESC");
                break;
            case R.id.menu_sort_by_year:
                applySortOrder(MediaStore.Audio.AudioColumns.YEAR
                        + " DESC");
                break;
            case R.id.menu_sort_by_filename:
                // DATA holds the file path, so this orders songs by path rather than by title.
                applySortOrder(MediaStore.Audio.AudioColumns.DATA);
                break;
            case R.id.menu_view_as_simple:
                // The layout choice is stored before the adapter is rebuilt, so the new adapter is
                // made after the preference changes.
                Preferences.getInstance(activity).putInt("song_layout", 0);
                rebuildAdapter();
                break;
            case R.id.menu_view_as_cards:
                Preferences.getInstance(activity).putInt("song_layout", 1);
                rebuildAdapter();
                break;
            default:
                // Items not handled here are passed to the base class, whose result is returned.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Recreates the adapter so that a changed song layout takes effect,
     * keeping the current track list.
     */
    private void rebuildAdapter() {
        if (songsAdapter == null) {
            songsAdapter = new SongAdapter(activity,
                    new ArrayList<Song>(), this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(songsAdapter);
        } else {
            // Reusing the old adapter's track list keeps the current songs without a reload.
            // Detaching the old adapter before attaching the new one makes the list drop views
            // made by the old one.
            List<Song> savedList = songsAdapter.getTracks();
            songsAdapter = new SongAdapter(activity, savedList, this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(songsAdapter);
        }
    }


    private void applySortOrder(String sort) {
        // The order is saved under "song_sort_order" before the loader restarts, so the new load
        // runs after the stored order has changed.
        Preferences.getInstance(activity).putString("song_sort_order", sort);
        activity.getSupportLoaderManager().restartLoader(0, null, this);
    }

    private final class PlayerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context,
                                    Intent intent) {

            Log.d("BrowseActivity",
                    "AudioPlayerBroadCastReceiver.onReceive action="
                            + intent.getAction());

            String what = intent.getAction();

            // A service refresh, a track refresh or an excluded folder leads to a full reload
            // through loader 0.
            if ("MusicService.REFRESH".equals(what)
                    || "refresh_track".equals(what)) {
                reloadSongs();
            } else if (".FOLDER_EXCLUDED".equals(what)) {
                reloadSongs();
            } else if ("player.refresh".equalsIgnoreCase(what)) {
                // With the card extra set, the list is reloaded; otherwise only the adapter's
                // preferences are refreshed. refreshData runs in both cases.
                if (intent.getBooleanExtra("card", false)) {
                    reloadSongs();
                } else if (songsAdapter != null) {
                    songsAdapter.refreshPreferences(context);
                }

                refreshData();
            } else if ("MusicService.META_CHANGED"
                    .equalsIgnoreCase(what)) {
                if (songsAdapter != null) {
                    // An optimal update of only the children that
                    // must have changed

                    long oldCurrentId = songsAdapter
                            .getCurrentTrackId();
                    // The previous current id is read before refreshing, so that both the old row
                    // and the new row can be redrawn.
                    songsAdapter.refreshCurrentTrackId();

                    if (recyclerView.getLayoutManager() != null
							&& recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

                        // Updating that element only scrolled into view
                        LinearLayoutManager lm = (LinearLayoutManager) recyclerView
                                .getLayoutManager();
                        // Three extra rows are taken on each side of the visible range and the
                        // result is clamped to the list. Example: visible rows 5 to 12 in a
                        // 14-item list give start 2 and end 15, which is clamped to 13.
                        int start = lm.findFirstVisibleItemPosition() - 3;
                        int end = lm.findLastVisibleItemPosition() + 3;
                        if (end >= lm.getItemCount()) {
                            end = lm.getItemCount() - 1;
                        }
                        if (start < 0) {
                            start = 0;
                        }
                        long currentId = MusicUtils.getCurrentSongId();
                        // This runs only when the clamped window holds at least one position.
                        if (start <= end && start >= 0 && end >= 0) {
                            for (int i = start; i <= end; i++) {
                                try {
                                    // Only rows whose id matches the new or the old current track
                                    // are redrawn, which is at most a few rows in the window.
                                    if (songsAdapter.getItemId(i) == currentId
                                            || songsAdapter.getItemId(i) == oldCurrentId) {
                                        try {
                                            songsAdapter.notifyItemChanged(i);
                                        } catch (IllegalStateException e) {}
                                    }
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    // If an index falls outside the adapter's data, the whole list
                                    // is refreshed instead and the loop stops.
                                    songsAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(what)
					&& intent.getBooleanExtra("scroll", false)) {
                // The scroll extra must be true; a list change without it is ignored.
                initRecyclerView(recyclerView, activity, SongListFragment.this);
            }
        }
    }

    @Override
	public final void onItemClick(int position) {
        // In action mode a tap toggles the row's selection, and updateActionModeTitle finishes the
        // mode once nothing is left selected.
        if (actionMode != null) {
            Song song = songsAdapter.getTrack(position);
            song.setSelected(!song.isSelected());
            songsAdapter.notifyItemChanged(position);
            updateActionModeTitle();
        } else if (songsAdapter != null) {
            long itemId = songsAdapter.getItemId(position);
            // Tapping the current track never restarts it. Tapping any other row passes the ids of
            // every listed track along with the tapped position, so the whole list becomes the
            // queue.
            if (MusicUtils.getCurrentSongId() == itemId) {
                // The tapped track is already current: resume it if paused and open the player
                if (!MusicUtils.isPlaying()) {
                    MusicUtils
                            .play();
                    ((PlayQueueActivity)activity).expandPanel();
                }
				else {
                    ((PlayQueueActivity)activity).expandPanel();

                }
            } else {
                MusicUtils.playTracks(
                        QueueUtils.toIds(songsAdapter.getTracks()),
                        0, position);
            }
        }
    }

    @Override
	public final boolean onItemLongClick(int position) {
        // A long press always selects the row rather than toggling it. The action mode starts on
        // the first selection and its title shows the count.
        songsAdapter.getTrack(position).setSelected(true);
        songsAdapter.notifyItemChanged(position);
        int selectedCount = songsAdapter.countSelected();
        boolean hasSelectedSongs = (selectedCount > 0);

        if (hasSelectedSongs && actionMode == null) {
            // The mode returned by the activity is stored so that taps toggle selection and
            // onDestroyActionMode can match it.
            actionMode = activity.startSupportActionMode(new ActionModeCallback());
        } else if (!hasSelectedSongs && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(activity.getString(R.string.no_of_selected,
                    selectedCount));
        }
        return true;
    }

    @Override
	public final void pauseImageLoading() {
        // The adapter may not exist before the first load, so both image calls are skipped until
        // it does.
        if (songsAdapter != null) {
            songsAdapter.pauseImages();
        }
    }

    @Override
	public final void resumeImageLoading() {
        if (songsAdapter != null) {

            songsAdapter.resumeImages();
        }
    }

    /**
     * Handles the multi-select toolbar. Its item ids reuse the popup's string resource ids.
     */
    private final class ActionModeCallback implements
            ActionMode.Callback {

        @Override
        public final boolean onCreateActionMode(
                ActionMode mode, Menu menu) {
            menu.add(0, R.string.add_to_queue, 0, R.string.add_to_queue)
                    .setIcon(R.drawable.ic_add_to_queue_white_24dp);
            menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist)
                    .setIcon(R.drawable.ic_playlist_add_white_24dp);
            menu.add(0, R.string.play_next, 1, R.string.play_next).setIcon(
                    R.drawable.ic_queue_play_next_white_24dp);
            menu.add(0, R.string.delete, 1, R.string.delete).setIcon(
                    R.drawable.ic_delete_white_24dp);
            menu.add(0, R.string.select_all, 1, R.string.select_all).setIcon(
                    R.drawable.ic_select_all_white_24dp);

            return true;
        }

        @Override
        public final boolean onPrepareActionMode(
                ActionMode mode, Menu menu) {
            // Returns false because the menu built in onCreateActionMode is never changed
            // afterwards.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(
                ActionMode mode, MenuItem item) {
            // Every action except select all finishes the mode after it runs, which also clears
            // the selection; select all keeps the mode open and updates the count shown in the
            // title.
            switch (item.getItemId()) {
                case R.string.play_next:
                    queueSelected(1, 1);
                    finishActionMode();
                    return true;
                case R.string.add_to_queue:
                    queueSelected(2, 2);
                    finishActionMode();
                    return true;
                case R.string.add_to_playlist:
                    addSelectedToPlaylist();
                    finishActionMode();
                    return true;
                case R.string.add_to_blacklist:
                    return true;
                case R.string.delete:
                    deleteSelected();
                    finishActionMode();
                    return true;
                case R.string.select_all:
                    songsAdapter.selectAll();
                    updateActionModeTitle();
                    return true;
            }
            // An unknown item is not consumed.
            return false;
        }

        @Override
        public final void onDestroyActionMode(
                ActionMode mode) {
            if (songsAdapter != null) {
                // Clearing the selection here lets later taps play songs instead of toggling them.
                songsAdapter.deselectAll();
            }
            // actionMode is reset only when the mode that ended is the one stored, so an older
            // mode ending does not clear a newer one.
            if (mode == actionMode) {
                actionMode = null;
            }
        }

    }
}
