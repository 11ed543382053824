/*
 * Shows a list of Album objects in a RecyclerView. Each row is inflated from one layout chosen
 * from preferences and handed to AlbumHolder together with the layout mode, the playing-indicator
 * flag, the shared artwork loader and the click listener. The constructor reads those settings
 * once, and refreshPreferences re-reads only the layout mode. A Filter narrows the list by title
 * or artist against a snapshot taken the first time it runs. Publishing a result swaps the
 * filtered list into albums, so the select, clear and count methods then work on whichever list is
 * currently shown.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import us.music.adapter.BaseListAdapter;
import us.music.listeners.AlbumClickHandler;
import us.music.listeners.AlbumClickListener;
import us.music.model.Album;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.holder.AlbumHolder;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

public final class AlbumAdapter extends BaseListAdapter implements Filterable {

    private AlbumClickListener albumClickListener;
    private AlbumClickHandler albumClickHandler;

    private List<Album> albums;
    /**
     * Copy of albums made the first time the filter runs; every later filter pass searches this
     * copy, and an empty constraint hands it back whole.
     */
    private List<Album> originalAlbums;
    private Long albumId;
    private String layoutMode;
    private boolean showPlayingIndicator;
    private ArtworkManager artworkLoader;


    public AlbumAdapter(final AppCompatActivity context, List<Album> dataset, AlbumClickListener listener, AlbumClickHandler albumClickHandler) {
        super();

        albums = dataset;
        // Fixed at -1 and passed to every bind call; nothing in this class changes it.
        albumId = -1L;
        albumClickListener = listener;
        this.albumClickHandler = albumClickHandler;
        // layoutResId is inherited and read only here, so later row layout changes reach existing
        // rows only through layoutMode in refreshPreferences.
        this.layoutResId = Preferences.getInstance(context).getLayoutId("album_layout", ThemeUtils.isTablet());
        this.layoutMode = Preferences.getInstance(context).getString("album_layout", "0");
        this.showPlayingIndicator = Preferences.getInstance(context).isPlayingIndicatorEnabled();
        this.artworkLoader = ArtworkManager.getInstance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View itemView = inflater.inflate(layoutResId, viewGroup, false);
        ThemeUtils.isTablet();
        return new AlbumHolder(itemView, albumClickHandler, true);
    }

    /**
     * Re-reads only the album layout mode and rebinds every row; the inflated layout resource
     * stays as chosen in the constructor.
     */
    public void refreshPreferences(Context c) {
        layoutMode = Preferences.getInstance(c).getString("album_layout", "0");
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AlbumHolder) holder).bind(getAlbum(position), albumId, showPlayingIndicator, layoutMode, artworkLoader, albumClickListener);
    }

    public void clearAlbums() {
        albums.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return albums.get(position).getId();
    }

    @Override
    public Character getSectionHeader(int position) {
        // Index character for section headers: the title's first character with its case
        // unchanged, or 'U' when the title is null or empty, e.g. "Abbey Road" gives 'A'.
        String title = getAlbum(position).getTitle();
        if(TextUtils.isEmpty(title)) {
            return 'U';
        } else {
            return title.charAt(0);
        }
    }

    public Album getAlbum(int position) {
        return albums.get(position);
    }

    public List<Album> getAlbums() {
        return albums;
    }

    @Override
    public int getItemCount() {
        // A null dataset counts as empty, so the list shows no rows instead of failing.
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Album> filteredList = new ArrayList<Album>();
                // Store our original list
                if (originalAlbums == null) {
                    originalAlbums = new ArrayList<Album>(albums);
                }
                if (constraint != null && constraint.length() != 0) {
                    // The constraint and each album's title and artist are lowercased, making this
                    // a case-insensitive substring test, e.g. "BEA" matches the artist "The
                    // Beatles".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalAlbums.size(); i++) {
                        Album album = originalAlbums.get(i);
                        if (album.getTitle() != null && album.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()) || album.getArtist() != null && album.getArtist().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(album);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                } else {
                    // A null or empty constraint returns the snapshot itself, restoring the full
                    // list.
                    results.count = originalAlbums.size();
                    results.values = originalAlbums;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces the adapter's list, so clearAlbums, selectAll and getAlbums
                // afterwards act on the filtered list, not on the snapshot.
                albums = (List<Album>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public void pauseArtwork() {
        artworkLoader.pauseLoading();
    }

    public void resumeArtwork() {
        artworkLoader.resumeLoading();
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    /**
     * Counts albums flagged as selected in the currently shown list; returns 0 when the list is
     * null.
     */
    public int countSelected() {
        int selected = 0;
        if (albums != null) {
            for (Album album : albums) {
                if (album.isSelected()) {
                    selected++;
                }
            }
        }
        return selected;
    }

    /**
     * Clears the flag on every album in the shown list, then rebinds all rows so they reflect the
     * new selection state.
     */
    public void deselectAll() {
        for (Album album : albums) {
            album.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (Album album : albums) {
            album.setSelected(true);
        }
        notifyDataSetChanged();
    }
}
