/*
 * onCreate starts loader 0, and onCreateLoader picks its query from the intent extras;
 * onLoadFinished wraps the result in a new adapter. The activity passes itself as both click
 * handler and listener, so row taps reach onItemClick and option-button taps reach showItemMenu.
 * Song ids for a menu action are looked up only when that action is chosen.
 */
package us.zalmenix.tubeplayer.activities;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import us.music.listeners.AlbumClickHandler;
import us.music.listeners.AlbumClickListener;
import us.music.loaders.AlbumLoader;
import us.music.model.Album;
import us.music.utils.DialogUtils;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.ArtistAlbumAdapter;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * An artist's albums (extras artist_id, artist), or with the extra album_artist the albums credited
 * to that album artist; a tap opens the album's tracks, the options button
 * plays or queues it or adds it to a playlist.
 */
public class BrowseAlbumActivity extends BaseBrowseActivity implements LoaderManager.LoaderCallbacks<List<Album>>,
        AlbumClickHandler, AlbumClickListener {

    private RecyclerView list;
    private ArtistAlbumAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = initBrowseList();
        // list is assigned first because a loader that already holds data may deliver it to
        // onLoadFinished right away.
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportActionBar().setTitle(getIntent().getStringExtra("artist"));
    }

    @Override
    public Loader<List<Album>> onCreateLoader(int id, Bundle args) {
        // With album_artist set, the artist extra is matched exactly against each album's artist
        // column; otherwise the albums of artist_id are read, with -1 when that extra is missing.
        if (getIntent().getBooleanExtra("album_artist", false)) {
            return new AlbumLoader(this, "artist = ?", new String[]{getIntent().getStringExtra("artist")});
        }
        return new AlbumLoader(this, MediaStore.Audio.Artists.Albums.getContentUri("external",
                getIntent().getLongExtra("artist_id", -1)), null, null);
    }

    @Override
    public void onLoadFinished(Loader<List<Album>> loader, List<Album> albums) {
        // Each load replaces the old adapter with a new one, passing the album id from MusicUtils
        // and this activity in both listener roles.
        adapter = new ArtistAlbumAdapter(this, albums, MusicUtils.getAlbumId(), this, this);
        list.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Album>> loader) {
    }

    @Override
    public void onItemClick(int position) {
        final Album album = adapter.getAlbum(position);
        // Opens the album's track list with its id, title and artist.
        browseAlbumTracks(album.getId(), album.getTitle(), album.getArtist());
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public void showItemMenu(View view, final Album album) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        final Menu menu = popupMenu.getMenu();
        // Each item uses the same string resource as its id and its title, which is what the
        // switch below matches on; equal order values keep the items in the order they were added.
        for (int item : new int[]{R.string.play, R.string.play_next, R.string.add_to_queue, R.string.add_to_playlist}) {
            menu.add(0, item, 1, item);
        }
        // The click listener is attached only when preparePopupMenu returns true.
        if (DialogUtils.preparePopupMenu(this, popupMenu)) {
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Looked up at click time, so the ids reflect the current library filters; the
                    // playlist action uses the same array.
                    final long[] ids = QueueUtils.getSongIdsForAlbum(BrowseAlbumActivity.this, album.getId());
                    switch (item.getItemId()) {
                        case R.string.play:
                            MusicUtils.playTracks(ids, 0, 0);
                            break;
                        case R.string.play_next:
                            MusicUtils.playTracks(ids, 1, 1);
                            break;
                        case R.string.add_to_queue:
                            MusicUtils.playTracks(ids, 2, 2);
                            break;
                        case R.string.add_to_playlist:
                            PlaylistUtils.addToPlaylist(BrowseAlbumActivity.this, ids);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }
}
