/*
 * Shows Artist rows in a RecyclerView through AlbumHolder, with detail, style and layout choices
 * read from Preferences when the adapter is built. Every position-based call (count, id, bind,
 * section header) and the selection helpers read displayedItems. The Filter searches a one-time
 * copy kept in originalItems and swaps its result into displayedItems when it publishes. Selection
 * is stored on the Artist objects, so selecting or counting touches only the rows currently shown.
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
import us.music.listeners.ArtistClickListener;
import us.music.model.Artist;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.holder.AlbumHolder;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

/**
 * RecyclerView adapter over Artist rows with text search. displayedItems is what is shown.
 * originalItems is the snapshot every later filter searches.
 */
public final class ArtistAdapter extends BaseListAdapter implements Filterable {

    /**
     * Handed to the holder on every bind, whereas itemListener is fixed when the holder is
     * created.
     */
    private ArtistClickListener artistListener;

    private AlbumClickHandler itemListener;
    private boolean showDetails;
    private int layoutStyle;
    private ArtworkManager artworkManager;
    
    /**
     * Null until the first filter run, then a copy of displayedItems taken at that moment;
     * setItems does not replace it, so later searches still run over that copy.
     */
    private List<Artist> originalItems;
    private List<Artist> displayedItems;

    public ArtistAdapter(AppCompatActivity activity, List<Artist> items,
                         ArtistClickListener listener, AlbumClickHandler handler) {
        this.displayedItems = items;
        this.artistListener = listener;
        this.itemListener = handler;

        showDetails = Preferences.getInstance(activity).isDetailsEnabled();

        layoutStyle = Preferences.getInstance(activity).getLayoutStyle("artist_layout");

        artworkManager = ArtworkManager.getInstance(activity);

        // Set only here; reloadLayout re-reads layoutStyle but leaves this layout resource as it
        // was.
        layoutResId = Preferences.getInstance(activity).getLayoutId(
                "artist_layout", ThemeUtils.isDarkTheme());
    }

    public void reloadLayout(Context context) {
        layoutStyle = Preferences.getInstance(context).getLayoutStyle("artist_layout");
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AlbumHolder holder;
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        ThemeUtils.isDarkTheme();
        holder = new AlbumHolder(v, itemListener, false);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AlbumHolder) holder).bind(getItem(position),
                artworkManager, showDetails, layoutStyle, artistListener);
    }

    /**
     * Empties the list object in place; after an empty-query filter that object is originalItems
     * itself, so the search copy empties as well.
     */
    public void clearItems() {
        displayedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return displayedItems.get(position).getId();
    }

    public Artist getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, though getItem, getItemId and the select loops still
        // expect a non-null list.
        return displayedItems == null ? 0 : displayedItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering and keeps the result list itself,
                // so getItems then returns the filtered list or, for an empty query,
                // originalItems.
                displayedItems = (List<Artist>)results.values; // has the filtered values
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                List<Artist> filteredList = new ArrayList<Artist>();

                // performFiltering runs on a worker thread; apart from this first copy it only
                // reads originalItems and builds a new list.
                if (originalItems == null) {
                    // saves the original data in originalItems
                    originalItems = new ArrayList<Artist>(displayedItems);
                }

                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = originalItems.size();
                    results.values = originalItems;
                } else {
                    // Case-insensitive substring match: "AB" becomes "ab", so "Abba" (lowercased
                    // "abba") is kept and "Bob" is dropped; artists with a null name never match.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        Artist item = originalItems.get(i);
                        if (item.getName() != null && item.getName().toLowerCase()
                                .contains(constraint.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }
        };
    }

    public int countSelected() {
        int count = 0;
        if (displayedItems != null) {
            for (Artist item : displayedItems) {
                if (item.isSelected()) {
                    ++count;
                }
            }
        }
        return count;
    }

    public void deselectAllItems() {
        // Touches only the displayed rows, so artists hidden by a filter keep their selection.
        for (Artist item : displayedItems) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void selectAllItems() {
        for (Artist item : displayedItems) {
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void resumeArtwork() {
        artworkManager.resumeLoading();
    }

    public void pauseArtwork() {
        artworkManager.pauseLoading();
    }

    public List<Artist> getItems() {
        return displayedItems;
    }

    public void setItems(List<Artist> items) {
        this.displayedItems = items;
    }

    @Override
    public Character getSectionHeader(int position) {
        // Null or empty names fall under 'U'; otherwise the first character is used as stored, so
        // "abba" and "Abba" get different headers.
        String name = getItem(position).getName();
        if (TextUtils.isEmpty(name)) {
            return 'U';
        }
        return name.charAt(0);
    }
}
