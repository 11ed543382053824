/*
 * Lists the folders found under a current path in a RecyclerView, filled by support loader 4, with
 * a popup menu per folder for playing, queueing, shuffling, adding to a playlist, setting as the
 * initial folder or excluding it. initViews wires the list, reads the starting path from
 * Preferences, starts the loader only when write-storage permission is held, and registers a
 * broadcast receiver. onDestroyView destroys the loader, unregisters the receiver and clears
 * activity. onCreateLoader shows a progress header in place of the list, and onLoadFinished swaps
 * back and either fills the adapter or shows an empty message. currentPath is the shared state:
 * navigateUp moves it to the parent and restarts the loader, which reads it only when created.
 */
package us.zalmenix.tubeplayer.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseTrackActivity;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.adapter.FolderAdapter;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;
import us.music.base.BaseFragment;
import us.music.listeners.FolderClickListener;
import us.music.loaders.FolderLoader;
import us.music.model.Playlist;
import us.music.utils.DialogUtils;
import us.music.utils.PermissionUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ThemeManager;
import us.music.utils.ToastUtils;
import us.music.utils.permissions.Permission;

@SuppressLint("SdCardPath")
public class FoldersFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Playlist>>, View.OnClickListener, FolderClickListener {


    /**
     * Null until the first non-empty load or a layout switch; the receiver, onLoadFinished and
     * onLoaderReset check for that before using it.
     */
    FolderAdapter adapter;
    private LinearLayout progressHeader;
    /**
     * Created once with the fragment, so the same instance is registered by each initViews and
     * unregistered by onDestroyView.
     */
    private BroadcastReceiver receiver = new FolderReceiver();
    /**
     * Folder the loader lists; initViews overwrites this empty value from Preferences before the
     * loader is first created.
     */
    private String currentPath = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.songslist);

        // If no activity is attached yet, onActivityCreated runs initViews instead; because
        // initViews sets activity, its null check there keeps initialisation from running twice.
        if (getActivity() != null)
            initViews();
        return rootView;
    }

    @Override
    protected final void initViews() {
        activity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        super.initViews();
        // Must be read before initLoader, because onCreateLoader builds the FolderLoader from
        // currentPath.
        currentPath = Preferences.getInstance(activity).getInitialFolder(activity);

        progressHeader = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);

        // Without the permission no loader starts here, so the list stays unfilled; reloadData and
        // navigateUp still call restartLoader, which would create loader 4 then.
        if (PermissionUtils.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            // Id 4 must match the restartLoader and destroyLoader calls in this class, or they act
            // on a different loader.
            activity.getSupportLoaderManager().initLoader(4, null, this);
        }

        IntentFilter iFilter = new IntentFilter("player.refresh");
        iFilter.addAction("MusicService.REFRESH");
        iFilter.addAction("Main1.LIST_CHANGED");
        // Paired with unregisterReceiver in onDestroyView; each initViews run registers once.
        activity.registerReceiver(receiver, iFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null)
            initViews();
    }

    @Override
    public final void showFolderMenu(View view, final Playlist folder, final int pos) {

        PopupMenu menu = new PopupMenu(activity, view);
        // Type 0 gets one popup menu and any other type the second; listeners below follow the
        // same split.
        if (folder.getType() == 0) {
            menu.inflate(R.menu.folder_fragment_menu);
        } else
            menu.inflate(R.menu.folder_fragment_menu2);
        // The click listener is attached only when preparePopupMenu returns true; otherwise the
        // menu has no handler.
        if (DialogUtils.preparePopupMenu(activity, menu)) {
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public final boolean onMenuItemClick(MenuItem item) {

                    boolean result = true;
                    boolean isHandled = false;
                    // For type 0 the song ids are fetched once before the switch; a null or empty
                    // array shows a toast whatever item was picked. isHandled then skips the
                    // second block, and result stays true even for item ids this switch does not
                    // list.
                    if (folder.getType() == 0) {

                        final long[] list = QueueUtils.getFolderSongIds(activity, folder.getPath());
                        if (list != null && list.length != 0) {

                            switch (item.getItemId()) {


                                case R.id.play:
                                    // Play passes mode 0 and shuffle mode 3 to playFolder; play
                                    // next passes 1 as both action and message to
                                    // addFolderToQueue, add to queue passes 2.
                                    playFolder(folder.getPath(), 0);
                                    break;
                                case R.id.play_next:
                                    addFolderToQueue(folder.getPath(), 1, 1);
                                    break;
                                case R.id.add_to_queue:
                                    addFolderToQueue(folder.getPath(), 2, 2);
                                    break;
                                case R.id.add_to_playlist:
                                    PlaylistUtils.addToPlaylist(activity, list);
                                    break;
                                case R.id.shuffle_all:
                                    playFolder(folder.getPath(), 3);
                                    break;

                                case R.id.set_as_initial:
                                    // The stored path is what initViews reads into currentPath the
                                    // next time the view is built.
                                    Preferences.getInstance(activity).setInitialFolder(activity, folder.getPath());
                                    break;
                                case R.id.exclude_folder:
                                    // The exclusion is saved first, then the row at pos is removed
                                    // from the adapter directly instead of reloading, then a
                                    // broadcast is sent for any listener of that action.
                                    Preferences.getInstance(activity).addExcludedFolder(folder.getPath(), activity);
                                    adapter.removeFolder(pos);
                                    activity.sendBroadcast(new Intent(
                                            ".FOLDER_EXCLUDED"));
                                    break;
                            }
                        } else {
                            ToastUtils.show(activity, R.string.no_audio_files_in_folder, Toast.LENGTH_LONG);
                        }
                        isHandled = true;
                    }
                    // Folders of other types are gated by an audio count; a count of zero shows
                    // the toast and returns true. Example: a folder with 0 audio files and Shuffle
                    // picked gives the toast and no playback.
                    if (!isHandled) {
                        if (QueueUtils.countFolderAudio(activity, folder.getPath()) > 0) {
                            switch (item.getItemId()) {

                                case R.id.play:
                                    playFolder(folder.getPath(), 0);
                                    break;
                                case R.id.play_next:
                                    addFolderToQueue(folder.getPath(), 1, 1);
                                    break;
                                case R.id.add_to_queue:
                                    addFolderToQueue(folder.getPath(), 2, 2);
                                    break;
                                case R.id.add_to_playlist:
                                    // The count check yields no ids, so they are fetched and
                                    // checked here before adding to a playlist.
                                    final long[] list = QueueUtils.getFolderSongIds(activity, folder.getPath());
                                    if (list != null && list.length != 0)
                                        PlaylistUtils.addToPlaylist(activity, list);
                                    else
                                        ToastUtils.show(activity, R.string.not_a_audio_file, Toast.LENGTH_LONG);
                                    break;
                                case R.id.shuffle_all:
                                    playFolder(folder.getPath(), 3);
                                    break;
                                default:
                                    // The only case where the listener returns false, for items
                                    // outside this switch.
                                    result = false;
                                    break;

                            }
                        } else {
                            ToastUtils.show(activity, R.string.not_a_audio_file, Toast.LENGTH_LONG);
                        }
                    }
                    return result;
                }
            });
        }
    }

    public final void reloadData() {
        // restartLoader discards the current loader and calls onCreateLoader again, so the new one
        // reads the present currentPath.
        activity.getSupportLoaderManager().restartLoader(4, null, this);
    }

    @Override
    public final void openFolder(int position) {

        // position indexes the adapter's current list; path, display name and song count travel as
        // extras under these keys, with no_app_found as the launch error text.
        Playlist folder = adapter.getFolder(position);
        Intent intent = new Intent(activity, BrowseTrackActivity.class);
        intent.putExtra("folder_path", folder.getPath());
        intent.putExtra("folder", folder.getName());
        intent.putExtra("count", folder.getSongCount());
        IntentUtils.launch(activity, intent, R.string.no_app_found);
    }

    @Override
    public final void playFolder(String path, int playAll) {

        MusicUtils.playFolder(activity, path, playAll);

    }

    final void addFolderToQueue(String path, int action, int message) {

        MusicUtils.addFolder(activity, path, action, message);
    }

    /**
     * Uses the fragment's activity field, so it must stop receiving before that field is nulled;
     * onDestroyView unregisters it first.
     */
    private final class FolderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, final Intent intent) {
            Log.d("BrowseActivity", "AudioPlayerBroadCastReceiver.onReceive action=" + intent.getAction());
            if ("MusicService.REFRESH".equals(intent.getAction())) {
                // A service refresh rebuilds the folder list through the loader.
                reloadData();
            } else if ("player.refresh".equals(intent.getAction())) {
                // The icon is tinted with the current accent in MULTIPLY mode, so each pixel is
                // multiplied by the accent colour; a white pixel ends up exactly the accent.
                Drawable foldericon = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
                foldericon.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));
                if (adapter != null)
                    adapter.setArtwork(activity, foldericon);
                refreshData();
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(intent.getAction())) {
            }

        }

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host must be a PlayQueueActivity, or this cast throws ClassCastException.
        PlayQueueActivity ma = ((PlayQueueActivity) activity);
        if (!ma.isDrawerOpen()) {
            // The two literals never match, so the view-as menu is always added while the drawer is
            // closed.
            if (!"free".equalsIgnoreCase("pluto"))
                inflater.inflate(R.menu.view_as, menu);
        }
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The up item is hidden when present; navigateUp is still reached through onClick.
        if (menu.findItem(R.id.up) != null)
            menu.findItem(R.id.up).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.up:
                navigateUp();
                return true;

            case R.id.menu_view_as_simple:
                // Layout preference: 0 for the simple list, 1 for cards; it is saved before
                // rebuildAdapter builds the new adapter.
                Preferences.getInstance(activity).putInt("folder_layout", 0);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_cards:
                Preferences.getInstance(activity).putInt("folder_layout", 1);
                rebuildAdapter();
                return true;
            default:
                // Unrecognised items are logged and passed to the superclass.
                Log.e("BrowseActivity", "Menu item not recognized. FeatureId="
                        + item.getItemId());
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * With no adapter yet, an empty one is attached; otherwise the current folder list is carried
     * into a new adapter so rows survive the switch without reloading.
     */
    private void rebuildAdapter() {

        if (adapter == null) {
            Drawable foldericon = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
            foldericon.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));
            adapter = new FolderAdapter(activity, new ArrayList<Playlist>(), FoldersFragment.this, foldericon);

            // The old adapter is detached before the new one is attached.
            if (recyclerView.getAdapter() != null)
                recyclerView.setAdapter(null);
            recyclerView.setAdapter(adapter);

        } else {
            List<Playlist> folders = adapter.getFolders();
            Drawable foldericon = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
            foldericon.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));
            adapter = new FolderAdapter(activity, folders, FoldersFragment.this, foldericon);


            if (recyclerView.getAdapter() != null)
                recyclerView.setAdapter(null);

            recyclerView.setAdapter(adapter);

        }

    }

    private void navigateUp() {

        try {
            // At the filesystem root getParentFile returns null, so getCanonicalPath throws and
            // the catch leaves currentPath unchanged; for example "/" stays "/" and the same
            // folder is reloaded.
            currentPath = new File(currentPath).getParentFile().getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // currentPath is reloaded whether or not it moved.
        if (currentPath != null)
            activity.getSupportLoaderManager().restartLoader(4, null, this);
    }

    @Override
    public Loader<List<Playlist>> onCreateLoader(int id, Bundle args) {
        // Progress shows and the list hides until onLoadFinished reverses both; onLoaderReset only
        // hides the progress.
        progressHeader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // The loader takes currentPath now, so a later change needs restartLoader to take effect.
        return new FolderLoader(activity, currentPath);

    }

    @Override
    public void onLoadFinished(Loader<List<Playlist>> loader, List<Playlist> folders) {
        progressHeader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A null list and an empty list both take the empty-message branch.
        if (folders != null && !folders.isEmpty()) {
            rootView.findViewById(R.id.empty).setVisibility(View.GONE);
            if (adapter == null) {
                Drawable foldericon = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
                foldericon.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));
                adapter = new FolderAdapter(activity, folders, FoldersFragment.this, foldericon);
            } else
                adapter.setFolders(folders);
            // Attached only when the list has no adapter, so later loads just refresh the same
            // one.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);

            adapter.notifyDataSetChanged();
        } else {
            // Clears stale rows so old folders do not stay visible beside the empty message.
            if (adapter != null)
                adapter.clearFolders();
            TextView emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setText(activity.getString(R.string.empty_folder));
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Loader and receiver are released while activity is still set, since both calls need it;
        // nulling it lets a recreated view run initViews again via onActivityCreated.
        activity.getSupportLoaderManager().destroyLoader(4);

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
    public void onLoaderReset(Loader<List<Playlist>> loader) {
        // Loader data is no longer valid, so the rows are dropped; the list's visibility is left
        // as it is.
        progressHeader.setVisibility(View.GONE);
        if (adapter != null)
            adapter.clearFolders();
    }

    @Override
    public void onClick(View view) {
        // Any view using this listener moves the browser one folder up.
        navigateUp();
    }
}
