/*
 * Shows the device's albums and routes taps, menus and broadcasts to playback, navigation or a
 * requery. onCreateView or onActivityCreated runs initViews once per view: it sets the shared
 * activity field, starts the loader when storage permission is granted, installs the layout
 * manager and registers the receiver. onDestroyView undoes those steps before clearing activity.
 * onLoadFinished creates or refills the adapter. Menu choices either save a sort order and restart
 * the loader, or save a layout value and rebuild the adapter. The actionMode field decides whether
 * a tap opens an album or toggles its selection.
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
import java.util.List;

import us.music.base.BaseFragment;
import us.music.listeners.AlbumClickHandler;
import us.music.listeners.AlbumClickListener;
import us.music.listeners.OnSongClickListener;
import us.music.loaders.AlbumLoader;
import us.music.model.Album;
import us.music.utils.DialogUtils;
import us.music.utils.PermissionUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ToastUtils;
import us.music.utils.permissions.Permission;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.AlbumAdapter;
import us.zalmenix.tubeplayer.adapter.SpacingDecoration;
import us.zalmenix.tubeplayer.activities.BrowseAlbumActivity;
import us.zalmenix.tubeplayer.activities.BrowseTrackActivity;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.notification.ActionModeHelper;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * Album tab of the library. Albums come from loader id 1 and are shown in a RecyclerView. Its
 * layout and column count follow the "album_layout" and "album_count" preferences. A long press
 * starts a multi-select mode, and three broadcast actions trigger a reload or a redraw.
 */
public class AlbumsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        AlbumClickListener, OnSongClickListener, AlbumClickHandler {
    /**
     * Outlives data reloads. onLoadFinished refills it with setAlbums, and rebuildAdapter replaces
     * it with a new adapter over the same list. While it is still null, the click and image
     * callbacks return early.
     */
    private AlbumAdapter adapter;
    /**
     * Non-null exactly while selection mode is open. It is created in onItemLongClick and nulled
     * in onDestroyActionMode. onItemClick branches on it.
     */
    private ActionModeHelper actionMode;
    /**
     * Created once per fragment instance. Registered in initViews and unregistered in
     * onDestroyView, so each initViews run must be matched by exactly one onDestroyView.
     */
    private PlayerReceiver receiver = new PlayerReceiver();

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are raw, so data arrives as Object. The cast holds because onCreateLoader
        // only ever builds an AlbumLoader, declared as Loader<List<Album>>.
        final List<Album> albumList = (List<Album>) data;
        // Null and empty results take the same branch. The empty text shows and old rows are
        // cleared, but the adapter object is kept for the next non-empty result.
        if (albumList == null || albumList.isEmpty()) {
            TextView emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setText(activity.getString(R.string.empty_music));
            emptyView.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.clearAlbums();
            }
        } else {
            rootView.findViewById(R.id.empty).setVisibility(View.GONE);
            if (adapter == null) {
                // The first non-empty result creates the adapter. Later results reuse it, so
                // scroll state and listeners survive a requery.
                adapter = new AlbumAdapter(activity, albumList, this, this);
            } else {
                adapter.setAlbums(albumList);
            }
            // Attach only when nothing is attached yet, so an adapter installed by rebuildAdapter
            // is not swapped out here.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            // Needed for both branches, since a new adapter and updateList both replace the whole
            // list.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.songslist);
        // When no activity is attached yet, onActivityCreated runs initViews later instead.
        if (getActivity() != null) {
            initViews();
        }
        return rootView;
    }

    @Override
    protected final void initViews() {
        // Other methods depend on this field staying non-null until onDestroyView clears it.
        activity = (AppCompatActivity) getActivity();
        // Without storage permission no loader starts, and the list stays empty until reloadData
        // or sortBy restarts loader 1.
        if (PermissionUtils.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            // initLoader reuses an existing loader 1 and its last result if there is one. sortBy
            // and reloadData instead call restartLoader, which discards the old loader and queries
            // again.
            activity.getSupportLoaderManager().initLoader(1, null, this);
        }
        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected, so the sort and layout items would not appear.
        setHasOptionsMenu(true);
        // Applies the saved layout preference before the list is set up.
        updateLayoutManager();
        super.initViews();
        recyclerView.addItemDecoration(new SpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.space)));
        // Runs after the layout manager and decoration are in place. The LIST_CHANGED broadcast
        // later repeats this call with the same arguments.
        initRecyclerView(recyclerView, activity, this);

        // These actions are handled by PlayerReceiver.onReceive.
        IntentFilter f = new IntentFilter("player.refresh");
        f.addAction("MusicService.REFRESH");
        f.addAction("Main1.LIST_CHANGED");
        // Registered on the activity, not the fragment, so it must be unregistered through the
        // same activity. That is why onDestroyView unregisters before nulling the field.
        activity.registerReceiver(receiver, f);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null activity means onCreateView skipped initViews. The check keeps the receiver from
        // being registered twice when both callbacks run.
        if (activity == null) {
            // Runs the same setup that onCreateView skipped, so both start paths end in one
            // identical initViews call.
            initViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The loader and receiver are torn down while activity is still set. After the next line,
        // any callback that reads activity would throw.
        activity.getSupportLoaderManager().destroyLoader(1);
        activity.unregisterReceiver(receiver);
        activity = null;
        Log.e("destroy", "called");
        // Called last so the fragment's own teardown finishes while the view still exists.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cast requires the host to be MainActivity. The sort, view-as and column menus are
        // added only while its drawer is closed.
        if (!((MainActivity) activity).isDrawerOpen()) {
            // The sort menu is always inflated first when the drawer is closed. The view-as and
            // column menus follow it.
            inflater.inflate(R.menu.album_sort_by, menu);
            if (!"free".equalsIgnoreCase("pluto")) {
                inflater.inflate(R.menu.views_as1, menu);
                inflater.inflate(R.menu.no_of_columns, menu);
            }
        }
        menu.findItem(R.id.action_search);
        // Hides the up item when another menu has added it.
        if (menu.findItem(R.id.up) != null) {
            // The lookup is repeated here because findItem returns null when no other menu
            // supplied the up item.
            menu.findItem(R.id.up).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items save an order string and requery. Plain keys sort ascending, and " DESC"
        // reverses them; year and song count are offered only in descending order. Column items
        // store 2 to 7 in "album_count". View-as items store 0 to 5 in "album_layout". Both then
        // rebuild the list so the new setting takes effect.
        switch (item.getItemId()) {
            // Ascending by ALBUM_KEY is the A to Z order. The next case appends " DESC" for Z to
            // A.
            case R.id.menu_sort_by_az:
                sortBy(MediaStore.Audio.Albums.ALBUM_KEY);
                return true;
            case R.id.menu_sort_by_za:
                sortBy(MediaStore.Audio.Albums.ALBUM_KEY + " DESC");
                return true;
            // Sorts on the plain column name "artist"; the Z to A case below appends " DESC" to
            // the same name.
            case R.id.menu_sort_by_artist:
                sortBy("artist");
                return true;
            case R.id.menu_sort_by_artist_za:
                sortBy("artist" + " DESC");
                return true;
            case R.id.menu_sort_by_year:
                sortBy(MediaStore.Audio.Albums.FIRST_YEAR + " DESC");
                return true;
            case R.id.menu_sort_by_number_of_songs:
                sortBy(MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC");
                return true;
            // The stored count is read back through getColumnCount in updateLayoutManager. For
            // example, choosing three columns stores 3, and the next GridLayoutManager gets a span
            // count of 3.
            case R.id.menu_two_columns:
                Preferences.getInstance(activity).putInt("album_count", 2);
                rebuildAdapter();
                return true;
            case R.id.menu_three_columns:
                Preferences.getInstance(activity).putInt("album_count", 3);
                rebuildAdapter();
                return true;
            case R.id.menu_four_columns:
                Preferences.getInstance(activity).putInt("album_count", 4);
                rebuildAdapter();
                return true;
            case R.id.menu_five_columns:
                Preferences.getInstance(activity).putInt("album_count", 5);
                rebuildAdapter();
                return true;
            case R.id.menu_six_columns:
                Preferences.getInstance(activity).putInt("album_count", 6);
                rebuildAdapter();
                return true;
            case R.id.menu_seven_columns:
                Preferences.getInstance(activity).putInt("album_count", 7);
                rebuildAdapter();
                return true;
            // Only 0 through 5 are written. Preferences decides which of them count as list or
            // grid, and updateLayoutManager sends any other value to the staggered manager.
            case R.id.menu_view_as_simple:
                Preferences.getInstance(activity).putInt("album_layout", 0);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_grid:
                Preferences.getInstance(activity).putInt("album_layout", 1);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_grid_palette:
                Preferences.getInstance(activity).putInt("album_layout", 2);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_grid_cards:
                Preferences.getInstance(activity).putInt("album_layout", 3);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_stag_grid_palette:
                Preferences.getInstance(activity).putInt("album_layout", 4);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_stag_grid_cards:
                Preferences.getInstance(activity).putInt("album_layout", 5);
                rebuildAdapter();
                return true;
            default:
                // Items not matched here, such as search or up, go to BaseFragment.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recreates the layout manager and builds a fresh adapter over the current items, so item
     * views are inflated again for the new layout. Detaching first makes the RecyclerView drop
     * views from the old adapter. With no adapter yet, an empty one is installed, and
     * onLoadFinished later fills it through updateList.
     */
    private void rebuildAdapter() {
        updateLayoutManager();
        if (adapter == null) {
            adapter = new AlbumAdapter(activity, new ArrayList<Album>(), this, this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(adapter);
        } else {
            // The new adapter receives the list object the old one held, so no reload is needed to
            // show the same albums in the new layout.
            final List<Album> tempList = adapter.getAlbums();
            adapter = new AlbumAdapter(activity, tempList, this, this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A list layout gets a linear manager and a grid layout gets a GridLayoutManager. Anything
     * else falls through to a vertical staggered grid. Both grid kinds take their span count from
     * "album_count".
     */
    private void updateLayoutManager() {
        // The layout manager is replaced on every call, which drops the old manager's scroll
        // position and span setup.
        if (Preferences.getInstance(activity).isListLayout("album_layout")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else if (Preferences.getInstance(activity).isGridLayout("album_layout")) {
            // For example, album_count 4 gives four equal columns here, while the staggered branch
            // uses the same count but lets item heights differ within a column.
            recyclerView.setLayoutManager(new GridLayoutManager(activity,
                    Preferences.getInstance(activity).getColumnCount(activity, "album_count")));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                    Preferences.getInstance(activity).getColumnCount(activity, "album_count"), StaggeredGridLayoutManager.VERTICAL));
        }
    }

    /**
     * Saves the order, then restarts loader 1 so the new order is queried at once.
     */
    private void sortBy(String sortOrder) {
        // The order is persisted before the restart, so the new loader instance created in
        // onCreateLoader runs after the preference has changed.
        Preferences.getInstance(activity).putString("album_sort_order", sortOrder);
        // Restarting calls onLoaderReset for the old loader, which clears the rows, and then
        // onLoadFinished refills them with the new order.
        activity.getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public Loader<List<Album>> onCreateLoader(int id, Bundle args) {
        // Every loader request in this class uses id 1; the id and args are ignored here.
        return new AlbumLoader(activity, null, null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's old result must not be used after a reset, so the rows are cleared. The
        // adapter itself stays for the next load.
        if (adapter != null) {
            adapter.clearAlbums();
        }
    }

    @Override
    public final void showItemMenu(final View v, final Album album) {
        // The popup is anchored to the view that was tapped, usually the row's overflow button.
        PopupMenu menu = new PopupMenu(activity, v);
        menu.inflate(R.menu.album_fragment_menu);
        // The item listener is attached only when preparePopupMenu returns true. Otherwise the
        // menu's items do nothing here.
        if (DialogUtils.preparePopupMenu(activity, menu)) {
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.shuffle_all:
                            // Song ids are fetched fresh for each action. A null result skips
                            // playback silently. The play actions differ only in the two numbers
                            // passed to playTracks.
                            long[] ids = QueueUtils.getSongIdsForAlbum(activity, album.getId());
                            if (ids != null) {
                                MusicUtils.playTracks(ids, 3, 0);
                            }
                            break;
                        case R.id.play_next:
                            long[] longs = QueueUtils.getSongIdsForAlbum(activity, album.getId());
                            if (longs != null) {
                                MusicUtils.playTracks(longs, 1, 1);
                            }
                            break;
                        case R.id.play:
                            long[] ids1 = QueueUtils.getSongIdsForAlbum(activity, album.getId());
                            if (ids1 != null) {
                                MusicUtils.playTracks(ids1, 0, 0);
                            }
                            break;
                        case R.id.add_to_queue:
                            long[] ids2 = QueueUtils.getSongIdsForAlbum(activity, album.getId());
                            if (ids2 != null) {
                                MusicUtils.playTracks(ids2, 2, 2);
                            }
                            break;
                        case R.id.add_to_playlist:
                            // Passes the album id itself, not song ids; PlaylistUtils resolves the
                            // songs.
                            PlaylistUtils.addAlbumToPlaylist(activity, album.getId());
                            break;
                        case R.string.share:
                            break;
                        case R.id.go_artist:
                            // Opens the artist screen with both the resolved artist id and the
                            // artist name. R.string.no_app_found is the error message used when
                            // launching fails.
                            Intent artistIntent = new Intent(activity, BrowseAlbumActivity.class);
                            artistIntent.putExtra("artist_id",
                                    MainActivity.getArtistId(activity, album.getArtist()));
                            artistIntent.putExtra("artist", album.getArtist());
                            IntentUtils.launch(activity, artistIntent, R.string.no_app_found);
                            break;
                        case R.id.delete:
                            // Nothing is deleted here; DeleteAlbumListener deletes only on the
                            // positive dialog button.
                            DialogUtils.showDeleteDialog(activity, album.getTitle(),
                                    new DeleteAlbumListener(AlbumsFragment.this, album));
                            break;
                        case R.id.action_search:
                            Intent searchIntent = new Intent();
                            searchIntent.setAction("android.intent.action.MEDIA_SEARCH");
                            // Artist and title go both into separate MEDIA_SEARCH extras and into
                            // one query string. For example, artist "X" and album "Y" give the
                            // query "X Y".
                            String query = album.getArtist() + " " + album.getTitle();
                            searchIntent.putExtra("android.intent.extra.artist", album.getArtist());
                            searchIntent.putExtra("android.intent.extra.album", album.getTitle());
                            searchIntent.putExtra("android.intent.extra.focus", "audio/*");
                            String title = AlbumsFragment.this.getString(R.string.mediasearch, album.getTitle());
                            searchIntent.putExtra("query", query);
                            // The chooser lets the user pick a handling app. Its title is the
                            // mediasearch string formatted with the album title.
                            AlbumsFragment.this.startActivity(Intent.createChooser(searchIntent, title));
                            break;
                        default:
                            // Returning false lets other handlers process items this menu does not
                            // know.
                            Log.e("BrowseAlbums", "Unknown menu item pressed");
                            return false;
                    }
                    // Every known item ends here and reports the click as handled, including cases
                    // that only break out of the switch.
                    return true;
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Before the first non-empty load no adapter exists, so a click has nothing to act on.
        if (adapter == null) {
            return;
        }
        if (actionMode != null) {
            // Flips the album's flag, so a second tap on the same album undoes the first. The
            // count shown by the action mode is then recomputed from the adapter.
            final Album album = adapter.getAlbum(position);
            album.setSelected(!album.isSelected());
            adapter.notifyItemChanged(position);
            actionMode.update(activity, adapter.countSelected());
        } else {
            Album album = adapter.getAlbum(position);
            // Outside selection mode a tap opens the track list, passing the album id, title and
            // artist as extras.
            Intent intent = new Intent(activity, BrowseTrackActivity.class);
            intent.putExtra("album_id", album.getId());
            intent.putExtra("album", album.getTitle());
            intent.putExtra("artist", album.getArtist());
            IntentUtils.launch(activity, intent, R.string.no_app_found);
        }
    }

    @Override
    public final void onItemLongClick(int position) {
        if (adapter == null) {
            return;
        }
        // A long press only ever sets the flag. Long-pressing an already selected album leaves it
        // selected and keeps the count unchanged.
        adapter.getAlbum(position).setSelected(true);
        adapter.notifyItemChanged(position);
        // The helper is built only once per selection session. Further long presses just add to
        // the selection.
        if (actionMode == null) {
            actionMode = new ActionModeHelper(new ActionModeHelper.ActionCallback() {
                @Override
                public final void onDestroyActionMode() {
                    // Clears the selection and nulls actionMode, so later clicks open albums
                    // again.
                    if (adapter != null) {
                        adapter.deselectAll();
                    }
                    actionMode = null;
                }

                @Override
                public final boolean onActionItemClicked(MenuItem item) {
                    boolean handled = true;
                    switch (item.getItemId()) {
                        case R.string.add_to_blacklist:
                            break;
                        case R.string.select_all:
                            adapter.selectAll();
                            if (actionMode != null) {
                                // Every item is selected now, so the item count is the selected
                                // count.
                                actionMode.update(activity, adapter.getItemCount());
                            }
                            break;
                        case R.string.add_to_queue:
                            if (adapter != null) {
                                // Each case casts the host to PlayQueueActivity, so the host must
                                // be that type or a subclass for these actions to work.
                                PlayQueueActivity activity1 = (PlayQueueActivity) AlbumsFragment.this.activity;
                                int selected = adapter.countSelected();
                                List<Album> list = adapter.getAlbums();

                                // An empty selection only shows a hint; selection mode still ends
                                // below.
                                if (selected == 0) {
                                    // Shown for a zero count, for example after every album was
                                    // tapped off again.
                                    ToastUtils.show(activity1, activity1.getString(R.string.select_one_album), Toast.LENGTH_LONG);
                                } else {
                                    long[] ids = QueueUtils.getSongIdsForAlbums(activity1, list);
                                    if (ids != null) {
                                        MusicUtils.playTracks(ids, 2, 2);
                                    }
                                }
                            }
                            // Selection mode ends whether or not anything was queued.
                            finishActionMode();
                            break;
                        case R.string.add_to_playlist:
                            if (adapter != null) {
                                PlayQueueActivity activity1 = (PlayQueueActivity) activity;
                                final long[] list = QueueUtils.getSongIdsForAlbums(activity1, adapter.getAlbums());
                                // Unlike queue, play next and delete, this case shows no hint for
                                // an empty selection.
                                PlaylistUtils.addToPlaylist(activity1, list);
                            }
                            finishActionMode();
                            break;
                        case R.string.play_next:
                            if (adapter != null) {
                                PlayQueueActivity activity1 = (PlayQueueActivity) activity;
                                int selected = adapter.countSelected();
                                List<Album> list = adapter.getAlbums();

                                if (selected == 0) {
                                    ToastUtils.show(activity1, activity1.getString(R.string.select_one_album), Toast.LENGTH_LONG);
                                } else {
                                    long[] ids = QueueUtils.getSongIdsForAlbums(activity1, list);
                                    if (ids != null) {
                                        MusicUtils.playTracks(ids, 1, 1);
                                    }
                                }
                            }
                            finishActionMode();
                            break;
                        case R.string.delete:
                            if (adapter != null) {
                                PlayQueueActivity activity1 = (PlayQueueActivity) activity;
                                int selected = adapter.countSelected();
                                List<Album> list = adapter.getAlbums();

                                if (selected == 0) {
                                    ToastUtils.show(activity1, activity1.getString(R.string.select_one_album), Toast.LENGTH_LONG);
                                } else {
                                    final long[] ids = QueueUtils.getSongIdsForAlbums(activity1, list);
                                    if (ids != null) {
                                        // Deletes the resolved songs directly. No dialog is shown
                                        // here, unlike the single-album delete in showItemMenu.
                                        MusicUtils.deleteTracks(activity1, ids);
                                    }
                                }
                            }
                            finishActionMode();
                            break;
                        default:
                            // Unknown items are reported as unhandled, so the action mode does not
                            // consume them.
                            handled = false;
                            break;
                    }
                    return handled;
                }
            });
        }
        // Runs both when the helper is new and when it already exists. For example, long-pressing
        // a second unselected album moves the count from 1 to 2.
        actionMode.update(activity, adapter.countSelected());
    }

    /**
     * Does nothing when selection mode is not active.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Requeries the album list, for example after tracks are deleted.
     */
    public final void reloadData() {
        // Needs activity, so it works only between initViews and onDestroyView. The receiver that
        // calls it is registered only in that window.
        activity.getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public final void pauseImageLoading() {
        if (adapter != null) {
            // Both image callbacks are no-ops until a load or a menu rebuild has created the
            // adapter.
            adapter.pauseArtwork();
        }
    }

    @Override
    public final void resumeImageLoading() {
        if (adapter != null) {
            adapter.resumeArtwork();
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views.
     * REFRESH requeries. player.refresh redraws the adapter's state without a requery.
     * LIST_CHANGED reruns list setup. Only REFRESH is matched case-sensitively.
     */
    private final class PlayerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d("BrowseAlbums", "AudioPlayerBroadCastReceiver.onReceive action=" + action);
            if ("MusicService.REFRESH".equals(action)) {
                reloadData();
            } else if ("player.refresh".equalsIgnoreCase(action)) {
                if (adapter != null) {
                    // The adapter's settings are refreshed before refreshData runs. This step is
                    // skipped when no adapter exists yet.
                    adapter.refreshPreferences(context);
                }
                refreshData();
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
                // Repeats the list setup from initViews with the same activity and fragment.
                initRecyclerView(recyclerView, activity, AlbumsFragment.this);
            }
        }
    }
}
