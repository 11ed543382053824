/*
 * Lists the songs of one album, folder or playlist, chosen by which intent extra is present.
 * onCreate builds the list and starts loader 0. The loader resolves song ids on a background
 * thread and turns them into Song objects. onLoadFinished wraps those songs in a TrackAdapter
 * together with a Playlist summary for the header. Row taps play from the adapter's items. The
 * options button opens a popup whose item ids are string resource ids, which a switch then
 * dispatches.
 */
package us.zalmenix.tubeplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import us.music.listeners.TrackClickListener;
import us.music.loader.BaseLoader;
import us.music.model.Playlist;
import us.music.model.Song;
import us.music.utils.DialogUtils;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.TrackAdapter;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * The tracks of an album (extras album_id, album, artist), of a smart playlist (playlist_id below 0,
 * playlist) or of a folder (folder_path, folder), under a header with the name and song count.
 */
public class BrowseTrackActivity extends BaseBrowseActivity implements LoaderManager.LoaderCallbacks<List<Song>>,
        TrackClickListener {

    /**
     * Assigned in onCreate before the loader starts, because onLoadFinished sets its adapter.
     */
    private RecyclerView list;
    /**
     * Null until the first load finishes; the click callbacks reach this activity through the
     * adapter built there.
     */
    private TrackAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = initBrowseList();
        // No loader args are passed, because the loader reads everything from getIntent().
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportActionBar().setTitle(getName());
        // Only album browsing carries "artist"; for a folder or playlist getStringExtra returns
        // null and no subtitle text is shown.
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("artist"));
    }

    private String getName() {
        final Intent intent = getIntent();
        // Precedence is album_id, then folder_path, then playlist. An intent carrying both
        // album_id and folder_path is titled by "album". This must stay in step with the order in
        // loadInBackground.
        return intent.hasExtra("album_id") ? intent.getStringExtra("album")
                : intent.hasExtra("folder_path") ? intent.getStringExtra("folder") : intent.getStringExtra("playlist");
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // Captured as final so the anonymous loader can read the extras from its background
        // thread.
        final Intent intent = getIntent();
        return new BaseLoader<List<Song>>(this) {
            @Override
            public List<Song> loadInBackground() {
                final long[] ids;
                // Same precedence as getName, so the title and the songs listed always describe
                // the same source.
                if (intent.hasExtra("album_id")) {
                    ids = QueueUtils.getSongIdsForAlbum(getContext(), intent.getLongExtra("album_id", -1));
                } else if (intent.hasExtra("folder_path")) {
                    ids = QueueUtils.getFolderSongIds(getContext(), intent.getStringExtra("folder_path"));
                } else {
                    // This fallback is taken for any intent with neither album_id nor folder_path.
                    ids = QueueUtils.getPlaylistSongIds(getContext(), intent.getLongExtra("playlist_id", -2));
                }
                // Ids are turned into full Song objects in one call, keeping the order of the ids
                // array.
                return QueueUtils.getSongs(getContext(), ids, null);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> songs) {
        // Null unless a folder is being browsed.
        final String path = getIntent().getStringExtra("folder_path");
        // The header summary takes its name from getName and its count from songs.size(). An album
        // or folder intent has no playlist_id, so the adapter gets -1 there.
        adapter = new TrackAdapter(this, songs, new Playlist(getName(), path, songs.size(), 0),
                getIntent().getLongExtra("playlist_id", -1), this);
        // Each finished load replaces the whole adapter rather than updating the old one.
        list.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
    }

    @Override
    public void onItemClick(int position) {
        // Song indexes are one less than adapter positions because of the header row: tapping
        // position 3 starts the queue at song 2. getItem still takes the unadjusted adapter
        // position.
        playSongsFromQueue(position - 1, adapter.getItems(), adapter.getItem(position).getId());
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Long presses are not consumed.
        return false;
    }

    @Override
    public void onOptionsClick(View view, final Song song, int position) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        final Menu menu = popupMenu.getMenu();
        // Each string resource id serves as both the item id and the title, and the switch below
        // matches on it. All items share order 1, so they keep insertion order.
        for (int item : new int[]{R.string.play, R.string.play_next, R.string.add_to_queue, R.string.add_to_playlist,
                R.string.go_album, R.string.go_artist, R.string.share, R.string.details, R.string.delete}) {
            menu.add(0, item, 1, item);
        }
        // The click listener is attached only when preparePopupMenu returns true; otherwise
        // choosing an item does nothing here.
        if (DialogUtils.preparePopupMenu(this, popupMenu)) {
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.string.play:
                            playTrack(song);
                            break;
                        case R.string.play_next:
                            playTrackAt(song, 1, 1);
                            break;
                        case R.string.add_to_queue:
                            playTrackAt(song, 2, 2);
                            break;
                        case R.string.add_to_playlist:
                            PlaylistUtils.addToPlaylist(BrowseTrackActivity.this, song.getId());
                            break;
                        case R.string.go_album:
                            browseAlbum(song);
                            break;
                        case R.string.go_artist:
                            browseArtist(song);
                            break;
                        case R.string.share:
                            shareTrack(song);
                            break;
                        case R.string.details:
                            editTrackInfo(song);
                            break;
                        case R.string.delete:
                            confirmDelete(song);
                            break;
                        default:
                            break;
                    }
                    // Returns false even after handling an item.
                    return false;
                }
            });
        }
    }
}
