/*
 * Shows a list of Album cards, each drawn by AlbumHolder with settings read once in the
 * constructor: the album layout style, whether artwork loads, the shared ArtworkManager and a
 * layout picked by the dark-theme flag. Binding maps each position straight to albums and passes
 * the same albumId and click listener to every card. getFilter builds a Filter whose
 * performFiltering copies the shown list into originalAlbums on its first run and searches that
 * copy. publishResults then swaps albums and redraws. Android's Filter runs performFiltering on a
 * worker thread and publishResults on the main thread.
 */
package us.zalmenix.tubeplayer.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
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
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.holder.AlbumHolder;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

/**
 * Grid of Album cards, filterable by title or artist. Drawing each card is left to AlbumHolder.
 */
public final class ArtistAlbumAdapter extends BaseListAdapter implements Filterable {

    // full list kept as the source for filtering
    private List<Album> originalAlbums;

    /**
     * The list that positions index: the caller's list, the filter snapshot or a filter result,
     * depending on the last call that set it.
     */
    private List<Album> albums;

    private Long albumId;
    private AlbumClickListener albumListener;
    private AlbumClickHandler optionListener;
    private int albumLayout;
    private boolean artworkLoadingEnabled;
    private ArtworkManager artworkManager;

    public ArtistAlbumAdapter(AppCompatActivity context, List<Album> data, long albumId, AlbumClickListener albumListener,
                         AlbumClickHandler optionsListener) {
        this.albums = data;
        // The same albumId is passed to every card's bind.
        this.albumId = albumId;
        this.albumListener = albumListener;
        this.optionListener = optionsListener;
        // Preferences are read once here, so a later change reaches the adapter only if a new
        // adapter is made.
        albumLayout = Preferences.getInstance(context).getLayoutStyle("album_layout");
        artworkLoadingEnabled = Preferences.getInstance(context).isArtworkLoadingEnabled();
        artworkManager = ArtworkManager.getInstance(context);
        // Only the dark flag chooses the layout here, so the transparent theme keeps the light
        // cards.
        layoutResId = ThemeManager.getInstance().dark ? R.layout.grid_cards_horizontal_dark : R.layout.grid_cards_horizontal_light;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card uses the layout chosen in the constructor; viewType plays no part.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        ThemeUtils.isTransparentTheme();
        // The options handler is fixed at holder creation, while the album click listener is
        // handed over again at each bind.
        return new AlbumHolder(v, optionListener, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlbumHolder albumHolder = (AlbumHolder) holder;
        // Positions map straight to albums, with no header offset.
        final Album album = getAlbum(position);
        albumHolder.bind(album, albumId, artworkLoadingEnabled, albumLayout, artworkManager, albumListener);
    }

    /**
     * Clears the list object in place, so a list given to the constructor or to setAlbums is
     * emptied for its owner too.
     */
    public void clearAlbums() {
        albums.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The album's own id is used, so a card keeps its id when filtering moves it to another
        // position.
        return albums.get(position).getId();
    }

    public Album getAlbum(int i) {
        return albums.get(i);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, but getAlbum and getItemId need a non-null list.
        return (albums == null) ? 0 : albums.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty query hands back originalAlbums itself. A later clearAlbums then
                // empties the filter source as well.
                albums = (List<Album>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A new list on each run, so a result published earlier is not changed by a later
                // search.
                List<Album> filteredArrList = new ArrayList<>();

                // Taken once, at the first filter run. Albums set later through setAlbums are not
                // searched.
                if (originalAlbums == null) {
                    originalAlbums = new ArrayList<>(albums);
                }

                if (constraint == null || constraint.length() == 0) {
                    results.count = originalAlbums.size();
                    results.values = originalAlbums;
                } else {
                    // For example "ABBA" becomes "abba" and then matches an artist "Abba" or a
                    // title containing "abba".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalAlbums.size(); i++) {
                        Album album = originalAlbums.get(i);
                        // An album matches when the lowercased query is a substring of its title
                        // or of its artist.
                        if (album.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())
                                || album.getArtist().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredArrList.add(album);
                        }
                    }

                    // The count mirrors the list size; publishResults reads only values.
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

    /**
     * Does not notify, so callers must refresh the view themselves.
     */
    public void setAlbums(List<Album> albums){
        this.albums = albums;
    }
}
