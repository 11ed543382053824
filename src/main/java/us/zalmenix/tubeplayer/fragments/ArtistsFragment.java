/*
 * Shows the device's artists in a RecyclerView whose layout, column count and sort order come from
 * Preferences, and acts on the songs of one or more artists. An ArtistLoader registered under
 * loader id 2 feeds onLoadFinished, which fills or creates the ArtistAdapter. Menu choices either
 * restart that loader or rebuild the adapter around the items it already holds. A long press opens
 * an action mode in which taps toggle selection, and its actions work on the songs of every
 * selected row. A broadcast receiver, registered in initViews and unregistered in onDestroyView,
 * reloads or re-lays-out the list when app broadcasts arrive.
 */
package us.zalmenix.tubeplayer.fragments;

import android.annotation.SuppressLint;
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
import java.util.Arrays;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;

import us.music.base.BaseFragment;
import us.music.listeners.AlbumClickHandler;
import us.music.listeners.ArtistClickListener;
import us.music.listeners.OnSongClickListener;
import us.music.loaders.ArtistLoader;
import us.music.model.Artist;
import us.music.utils.DialogUtils;
import us.music.utils.PermissionUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ToastUtils;
import us.music.utils.permissions.Permission;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseAlbumActivity;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.adapter.ArtistAdapter;
import us.zalmenix.tubeplayer.adapter.SpacingDecoration;
import us.zalmenix.tubeplayer.notification.ActionModeHelper;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

public class ArtistsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Artist>>,ArtistClickListener,OnSongClickListener,AlbumClickHandler {
    /**
     * Null until the first non-empty load or a layout change creates it; the callbacks that may
     * run before then check for null.
     */
    private ArtistAdapter adapter;

    /**
     * Created once with the fragment and reused: initViews registers it for four actions and
     * onDestroyView unregisters it.
     */
    private RefreshReceiver refreshReceiver = new RefreshReceiver();

    /**
     * Non-null only while an action mode is open. It decides whether a row tap opens the artist or
     * toggles its selection, and onDestroyActionMode resets it to null.
     */
    private ActionModeHelper actionMode;



    /**
     * Maps each broadcast action registered in initViews to the matching refresh.
     */
    private final class RefreshReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context,final Intent intent) {
            final String action = intent.getAction();

            // These two actions are matched case-sensitively. They restart the loader so that the
            // artist list is read again.
            if ("MusicService.REFRESH".equals(action) || "refresh_artist".equals(action)) {
                reloadData();

            } else if ("player.refresh".equalsIgnoreCase(action)) {
                // A layout change first lets an existing adapter reload its layout, then calls
                // refreshData.
                if (adapter != null) {
                    adapter.reloadLayout(context);
                }
                refreshData();
            }else if("Main1.LIST_CHANGED".equalsIgnoreCase(action)){
                // A list change re-runs the RecyclerView setup on the same view and activity, with
                // this fragment as the callback.
                initRecyclerView(recyclerView, activity, ArtistsFragment.this);
            }

        }
    }


    /**
     * Receives the artists read by loader 2. A null or empty result shows the empty message and
     * clears the rows but keeps the adapter. Otherwise the message is hidden and the list goes
     * into the existing adapter, or into a new one on the first load.
     */
    @Override
    public void onLoadFinished(final Loader<List<Artist>> listLoader, final List<Artist> artists) {
        if (artists == null || artists.isEmpty()) {
            TextView tv = (TextView) rootView.findViewById(R.id.empty);
            tv.setText(activity.getString(R.string.empty_music));
            tv.setVisibility(View.VISIBLE);
            if (adapter != null) {
                // Clearing keeps the adapter attached, so a later non-empty load only refills it.
                adapter.clearItems();
            }
        } else {
            TextView tv = (TextView) rootView.findViewById(R.id.empty);
            tv.setVisibility(View.GONE);
            if (adapter == null) {
                adapter = new ArtistAdapter(activity,artists, this,this);
            } else {
                adapter.setItems(artists);
            }
            // The adapter is attached only once, so a reload just swaps the items and the notify
            // below redraws them without resetting the RecyclerView.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();

        }
    }


    /**
     * Inflates the shared RecyclerView layout. initViews runs here only when the fragment is
     * already attached to an activity; otherwise onActivityCreated runs it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,
                                   final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recyclerview,container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.songslist);

        if (getActivity() != null) {
            initViews();
        }

        return rootView;
    }

    /**
     * Undoes initViews: it destroys loader 2 and unregisters the receiver, and both of these need
     * activity, so they run before it is cleared. Setting activity to null is what lets
     * onActivityCreated call initViews again when the view is recreated.
     */
    @Override
    public void onDestroyView() {
        activity.getSupportLoaderManager().destroyLoader(2);

        activity.unregisterReceiver(refreshReceiver);
        activity = null;

        super.onDestroyView();
    }

    /**
     * Stores the host activity, then starts loader 2 only when write-storage permission is
     * granted. Without that permission no rows appear until reloadData or a menu choice restarts
     * the loader.
     */
    @Override
    protected final void initViews() {
        activity = (AppCompatActivity) getActivity();
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        if (PermissionUtils.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            activity.getSupportLoaderManager().initLoader(2, null, this);
        }
        // The layout manager is set before the base setup, the spacing decoration and
        // initRecyclerView, all of which act on the same RecyclerView.
        applyLayoutManager();
        super.initViews();
        recyclerView.addItemDecoration(new SpacingDecoration( getResources().getDimensionPixelSize(R.dimen.space)));
        initRecyclerView(recyclerView, activity, this);
        // These four actions must match the ones tested in RefreshReceiver.onReceive, or a
        // broadcast is either never delivered or delivered and ignored.
        final IntentFilter filter = new IntentFilter("player.refresh");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("refresh_artist");
        filter.addAction("Main1.LIST_CHANGED");
        activity.registerReceiver(refreshReceiver, filter);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs initViews only when onCreateView skipped it or onDestroyView cleared activity, so a
        // normal creation sets up the view just once.
        if (activity == null) {
            initViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Outside selection mode, a tap opens BrowseAlbumActivity with the row's artist id and name,
     * the album-artist preference and the row position. Inside selection mode, it flips that row's
     * selection and sends the new selected count to the action mode.
     */
    @Override
    public final void onItemClick(final int position) {
        if (actionMode == null) {
            final Intent intent = new Intent(activity, BrowseAlbumActivity.class);
            intent.putExtra("artist_id", adapter.getItem(position).getId());
            intent.putExtra("artist", adapter.getItem(position).getName());
            intent.putExtra("album_artist", Preferences.getInstance(activity).getBoolean("album_artist_view", false));
            intent.putExtra("position", position);
            IntentUtils.launch(activity, intent, R.string.no_app_found);
        } else {
            final Artist artist = adapter.getItem(position);
            artist.setSelected(!artist.isSelected());
            adapter.notifyItemChanged(position);
            actionMode.update( activity, adapter.countSelected());
        }

    }

    /**
     * A long press always selects the row rather than toggling it, then opens an action mode if
     * none is open. The count is updated in both cases, so a long press on a second row just adds
     * it to the selection.
     */
    @Override
    public final void onItemLongClick(final int position) {
        adapter.getItem(position).setSelected(true);
        adapter.notifyItemChanged(position);

        if (actionMode == null) {
            actionMode = new ActionModeHelper(new ActionModeHelper.ActionCallback() {
                @Override
                public final boolean onActionItemClicked( final MenuItem item) {
                    switch (item.getItemId()) {
                        case R.string.add_to_queue:
                            if (adapter != null) {
                                // With nothing selected, a toast is shown instead, yet the action
                                // mode is still finished below.
                                if (adapter.countSelected() == 0) {
                                    ToastUtils.show(activity, R.string.select_one_artist, Toast.LENGTH_LONG);
                                } else {
                                    // Only the selected rows' songs, as each row counts them.
                                    final long[] ids = getSelectedSongIds();
                                    if (ids != null) {
                                        // Same arguments as the overflow menu's add-to-queue
                                        // entry.
                                        MusicUtils.playTracks(ids, 2, 2);
                                    }
                                }
                            }
                            finishActionMode();
                            return true;
                        case R.string.delete:
                            if (adapter != null) {
                                if (adapter.countSelected() == 0) {
                                    ToastUtils.show(activity, R.string.select_one_artist, Toast.LENGTH_LONG);
                                } else {
                                    final long[] ids = getSelectedSongIds();
                                    if (ids != null) {
                                        MusicUtils.deleteTracks(activity, ids);
                                    }
                                }
                            }
                            finishActionMode();
                            return true;
                        case R.string.add_to_playlist:
                            // Passes the selected rows' songs without a count check; with none
                            // selected, getSelectedSongIds yields a zero-length array.
                            PlaylistUtils.addToPlaylist(activity,
                                    getSelectedSongIds());
                            finishActionMode();
                            return true;
                        case R.string.play_next:
                            if (adapter != null) {
                                if (adapter.countSelected() == 0) {
                                    ToastUtils.show(activity, R.string.select_one_artist, Toast.LENGTH_LONG);
                                } else {
                                    final long[] ids = getSelectedSongIds();
                                    if (ids != null) {
                                        // Same arguments as the overflow menu's play-next entry.
                                        MusicUtils.playTracks(ids, 1, 1);
                                    }
                                }
                            }
                            finishActionMode();
                            return true;
                        case R.string.add_to_blacklist:
                            return true;
                        case R.string.select_all:
                            // Every row is now selected, so the item count is the selected count.
                            // The action mode stays open for a following action.
                            adapter.selectAllItems();
                            if (actionMode != null) {
                                actionMode.update(activity, adapter.getItemCount());
                            }
                            return true;
                        default:
                            break;
                    }
                    return false;
                }

                // Called by the helper when the action mode ends. Clearing the selections and
                // actionMode makes the next tap open an artist again, and the next long press
                // creates a new helper.
                @Override
                public final void onDestroyActionMode() {
                    if (adapter != null) {
                        adapter.deselectAllItems();
                    }
                    actionMode = null;
                }
            });
        }
        actionMode.update(activity, adapter.countSelected());
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu,final MenuInflater inflater) {
        // The host must be a PlayQueueActivity; the cast fails for any other activity.
        final PlayQueueActivity mainActivity = (PlayQueueActivity) activity;
        if (!mainActivity.isDrawerOpen()) {
            inflater.inflate(R.menu.artist_sort_by, menu);
            // Two different literals never compare equal, so this test always passes and the view,
            // view-mode and column menus are added whenever the sort menu is.
            if (!"free".equalsIgnoreCase("pluto")) {
                inflater.inflate(R.menu.views_as1, menu);
                inflater.inflate(R.menu.artist_view_mode, menu);
                inflater.inflate(R.menu.no_of_columns, menu);
            }
        }
        menu.findItem(R.id.action_search);
        // The up item is hidden only if some inflated menu supplied it.
        if (menu.findItem(R.id.up) != null) {
            menu.findItem(R.id.up).setVisible(false);
        }

    }

    /**
     * Public entry point for a full reload. It restarts the same loader id 2 used in initViews and
     * onDestroyView, which discards the old result and reads the artists again.
     */
    public final void reloadData() {
        activity.getSupportLoaderManager().restartLoader(2, null, this);
    }


    /**
     * Called by the loader manager when initLoader or restartLoader needs a new loader for id 2.
     * The id and bundle are not used.
     */
    @Override
    public Loader<List<Artist>> onCreateLoader(int id,Bundle bundle) {
        return new ArtistLoader(activity);
    }

    /**
     * Drops the rows when the loader's data is reset, so the adapter does not keep showing a
     * released list.
     */
    @Override
    public void onLoaderReset(Loader<List<Artist>> listLoader) {
        if (adapter != null) {
            adapter.clearItems();
        }
    }



    /**
     * Sort choices and the artist or album-artist switch store a preference and restart the
     * loader. Layout and column choices only change how rows are shown, so they store a preference
     * and rebuild the adapter around the current items without reloading.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_by_az:
                setSortOrder("artist_key");
                return true;

            case R.id.menu_sort_by_za:
                setSortOrder("artist_key DESC");
                return true;

            case R.id.menu_sort_by_number_of_songs:
                setSortOrder("number_of_tracks DESC");
                return true;

            case R.id.menu_sort_by_number_of_albums:
                setSortOrder("number_of_albums DESC");
                return true;


            case R.id.menu_view_as_artist:
                Preferences.getInstance(activity).setAlbumArtistView(false);
                reloadLoader();
                return true;

            case R.id.menu_view_as_album_artist:
                Preferences.getInstance(activity).setAlbumArtistView(true);
                reloadLoader();
                return true;

            case R.id.menu_two_columns:
                // applyLayoutManager reads this count back through getColumnCount under the same
                // "artist_count" key.
                Preferences.getInstance(activity).putInt("artist_count", 2);
                rebuildAdapter();
                return true;

            case R.id.menu_three_columns:
                Preferences.getInstance(activity).putInt("artist_count", 3);
                rebuildAdapter();
                return true;

            case R.id.menu_four_columns:
                Preferences.getInstance(activity).putInt("artist_count", 4);
                rebuildAdapter();
                return true;
            case R.id.menu_five_columns:
                Preferences.getInstance(activity).putInt("artist_count", 5);
                rebuildAdapter();
                return true;

            case R.id.menu_six_columns:
                Preferences.getInstance(activity).putInt("artist_count", 6);
                rebuildAdapter();
                return true;

            case R.id.menu_seven_columns:
                Preferences.getInstance(activity).putInt("artist_count", 7);
                rebuildAdapter();
                return true;

            case R.id.menu_view_as_simple:
                // The values 0 to 5 under "artist_layout" pick the row style. applyLayoutManager
                // reads the same key through isListLayout and isGridLayout.
                Preferences.getInstance(activity).putInt("artist_layout", 0);
                rebuildAdapter();
                return true;

            case R.id.menu_view_as_grid:
                Preferences.getInstance(activity).putInt("artist_layout", 1);
                rebuildAdapter();
                return true;

            case R.id.menu_view_as_grid_palette:
                Preferences.getInstance(activity).putInt("artist_layout", 2);
                rebuildAdapter();
                return true;

            case R.id.menu_view_as_grid_cards:
                Preferences.getInstance(activity).putInt("artist_layout", 3);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_stag_grid_palette:
                Preferences.getInstance(activity).putInt("artist_layout", 4);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_stag_grid_cards:
                Preferences.getInstance(activity).putInt("artist_layout", 5);
                rebuildAdapter();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Applies the current layout manager, then builds a fresh adapter over the existing items, or
     * over an empty list if none has been loaded yet. Setting the RecyclerView's adapter to null
     * first makes it drop its old view holders, so every row is created again for the new layout.
     */
    private void rebuildAdapter() {
        applyLayoutManager();
        if (adapter == null) {
            adapter = new ArtistAdapter(activity, new ArrayList<Artist>(), this,this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(adapter);
        } else {
            final List<Artist> list = adapter.getItems();
            adapter = new ArtistAdapter(activity, list,this,this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(adapter);
        }
    }


    /**
     * Chooses from the "artist_layout" preference: list layouts get a vertical linear list, grid
     * layouts a grid, and any other value a vertical staggered grid. Both grids take their span
     * count from "artist_count".
     */
    private void applyLayoutManager() {
        if (Preferences.getInstance(activity).isListLayout("artist_layout")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else if (Preferences.getInstance(activity).isGridLayout("artist_layout")) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, Preferences.getInstance(activity).getColumnCount(activity, "artist_count")));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(Preferences.getInstance(activity).getColumnCount(activity, "artist_count")
                    , StaggeredGridLayoutManager.VERTICAL));
        }
    }


    private void setSortOrder(final String type) {
        Preferences.getInstance(activity).putString("artist_sort_order", type);
        reloadLoader();
    }

    /**
     * Does the same restart as reloadData, for the menu handlers.
     */
    private void reloadLoader() {
        activity.getSupportLoaderManager().restartLoader(2, null, this);
    }

    /**
     * Does nothing when no action mode is open.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }





    /**
     * The songs a row counts and opens: with "album_artist_view" on, those of the albums credited
     * to the row's name, else those of its artist.
     */
    private long[] getSongIds(final Artist artist) {
        // The preference is read on every call, so switching the view mode changes which songs the
        // next action uses.
        return Preferences.getInstance(activity).getBoolean("album_artist_view", false)
                ? QueueUtils.getSongIdsForAlbumArtist(activity, artist.getName())
                : QueueUtils.getSongIdsForArtist(activity, artist.getId());
    }

    /** The songs of the selected rows, row after row. */
    private long[] getSelectedSongIds() {
        // Starts empty, so with no selected rows a zero-length array, not null, is returned.
        long[] ids = new long[0];
        for (final Artist artist : adapter.getItems()) {
            if (artist.isSelected()) {
                final long[] songs = getSongIds(artist);
                // Grows the array by the row's song count and copies the songs into the new tail.
                // For example, rows of 3 and 2 songs grow it from 0 to 3 with the copy at offset
                // 0, then from 3 to 5 with the copy at offset 3.
                ids = Arrays.copyOf(ids, ids.length + songs.length);
                System.arraycopy(songs, 0, ids, ids.length - songs.length, songs.length);
            }
        }
        return ids;
    }

    /**
     * Builds the per-row overflow menu; its click listener is attached only when
     * DialogUtils.preparePopupMenu returns true. Each entry works on the songs of this row's
     * artist alone, whatever is selected.
     */
    @Override
    public final void onOverflowClick(final View v,final Artist artist) {
        final PopupMenu popup = new PopupMenu(activity, v);
        popup.inflate(R.menu.artist_fragment_menu);

        if (DialogUtils.preparePopupMenu(activity, popup)) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                 @Override
                                                 public boolean onMenuItemClick(final MenuItem item) {
                                                     switch (item.getItemId()) {
                                                         case R.id.play:
                                                             final long[] list =  getSongIds(artist);
                                                             if (list != null) {
                                                                 MusicUtils.playTracks(list, 0, 0);
                                                             }
                                                             return true;
                                                         case R.id.add_to_queue:
                                                             final long[] songs =  getSongIds(artist);
                                                             if (songs != null) {
                                                                 MusicUtils.playTracks(songs, 2, 2);
                                                             }
                                                             return true;
                                                         case R.id.shuffle_all:
                                                             final long[] ids =getSongIds(artist);
                                                             if (ids != null) {
                                                                 MusicUtils.playTracks(ids, 3, 0);
                                                             }
                                                             return true;

                                                         case R.id.play_next:
                                                             final long[] songs1 = getSongIds(artist);
                                                             if (songs1 != null) {
                                                                 MusicUtils.playTracks(songs1, 1, 1);
                                                             }
                                                             return true;
                                                         case R.id.add_to_playlist:
                                                             PlaylistUtils.addToPlaylist(activity, getSongIds(artist));
                                                             return true;
                                                         case R.string.share:
                                                             return true;

                                                         case R.id.delete:
                                                             // Deletion waits for the dialog's positive button;
                                                             // any other button does nothing.
                                                             DialogUtils.showDeleteDialog(activity, artist.getName(),
                                                                     new DialogUtils.ButtonCallback() {
                                                                         @Override
                                                                         public void onButtonClick(final DialogAction dialogAction) {
                                                                             switch (dialogAction) {
                                                                                 case POSITIVE:
                                                                                     final long[] songs = getSongIds(artist);
                                                                                     MusicUtils.deleteTracks(activity, songs);
                                                                                     // The success toast names the artist and is shown as
                                                                                     // soon as deleteTracks returns.
                                                                                     ToastUtils.show(activity,
                                                                                             activity.getString(R.string.delete_tracks_success, artist.getName()),
                                                                                             Toast.LENGTH_SHORT);

                                                                                 default:
                                                                                     break;
                                                                             }
                                                                         }
                                                                     });
                                                             return true;
                                                         default:
                                                             // Unknown items are logged and reported as unhandled
                                                             // by returning false.
                                                             Log.e("BrowseArtists", "Unknown menu item pressed");
                                                             return false;
                                                     }
                                                 }
                                             }


            );
        }
    }



    /**
     * Resume and pause the adapter's artwork loading. They guard
     * against a null adapter, since they can be called before the first load creates it.
     */
    @Override
    public final void resumeImageLoading() {
        if (adapter != null) {
            adapter.resumeArtwork();
        }
    }

    @Override
    public final void pauseImageLoading() {
        if (adapter != null) {
            adapter.pauseArtwork();
        }
    }
}
