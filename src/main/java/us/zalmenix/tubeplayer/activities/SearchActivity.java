/*
 * Runs the search from the SearchManager.QUERY extra through a SearchLoader. The result is shown
 * in a SearchResultsAdapter with the query highlighted. A tap picks the action by the result's
 * class. Playback is bound on every resume.
 */
package us.zalmenix.tubeplayer.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import us.music.model.Album;
import us.music.model.Artist;
import us.music.model.Playlist2;
import us.music.model.Song;
import us.music.viewholder.BaseViewHolder;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.SearchResultsAdapter;
import us.zalmenix.tubeplayer.drawing.IndexedList;
import us.zalmenix.tubeplayer.loader.SearchLoader;

/**
 * The library's songs, albums, artists and playlists matching the main menu's search (extra
 * SearchManager.QUERY), in sections. A result's button plays the song or opens the album, artist or
 * playlist.
 */
public class SearchActivity extends BaseMusicServiceActivity implements LoaderManager.LoaderCallbacks<Object>,
        BaseViewHolder.ItemClickListener {

    /**
     * Protected so LegacySearchActivity's loader can read it. It is set in onCreate before
     * initLoader, which every onCreateLoader relies on.
     */
    protected String query;
    private RecyclerView list;
    /**
     * Replaced on each load; onItemClick reads items from the current one.
     */
    private SearchResultsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initToolbar();
        // Null if the intent was started without a query.
        query = getIntent().getStringExtra(SearchManager.QUERY);
        getSupportActionBar().setTitle(query);
        list = (RecyclerView) findViewById(R.id.songs_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so returning to this screen binds playback
        // again.
        ensurePlayback();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new SearchLoader(this, query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The loader may return an IndexedList, whose list is used directly, or a plain List,
        // which is copied into a new ArrayList of Objects.
        final List<Object> results = data instanceof IndexedList ? ((IndexedList) data).list
                : new ArrayList<Object>((List<?>) data);
        // The empty view tracks the latest result: shown for zero results, hidden otherwise.
        findViewById(R.id.empty).setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new SearchResultsAdapter(this, results, this);
        // Highlights matches of the same query string that was searched.
        adapter.setHighlightQuery(query);
        list.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onItemClick(View view, int position) {
        // Results of any other class are ignored.
        final Object item = adapter.getItem(position);
        if (item instanceof Song) {
            playTrack((Song) item);
        } else if (item instanceof Artist) {
            browseArtistAlbums(((Artist) item).getId(), ((Artist) item).getName());
        } else if (item instanceof Album) {
            browseAlbumTracks(((Album) item).getId(), ((Album) item).getTitle(), ((Album) item).getArtist());
        } else if (item instanceof Playlist2) {
            // Playlists open PlaylistTrackActivity directly, with the same extra names that
            // BrowseTrackActivity reads for playlists.
            startActivity(new Intent(this, PlaylistTrackActivity.class)
                    .putExtra("playlist_id", ((Playlist2) item).getId())
                    .putExtra("playlist", ((Playlist2) item).getName()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
