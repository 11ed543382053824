/*
 * Shows Genre rows in a RecyclerView through AlbumHolder, reading detail and style settings and a
 * theme-dependent layout resource from Preferences under the "genre_layout" key. displayedGenres
 * backs counts, ids, binding and section headers. The Filter searches originalGenres, a copy made
 * on the first filter run, and publishes its result by replacing displayedGenres. reloadLayout
 * refreshes both the style and the layout resource, then rebinds everything.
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
import us.music.listeners.GenreClickListener;
import us.music.model.Genre;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.holder.AlbumHolder;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

public final class GenreAdapter extends BaseListAdapter implements Filterable {

    /**
     * Given to the holder on every bind; itemListener is given once when the holder is created.
     */
    private GenreClickListener genreListener;

    private AlbumClickHandler itemListener;
    private boolean showDetails;
    private int layoutStyle;
    private ArtworkManager artworkManager;
    
    /**
     * Stays null until the first filter, then holds the list as it was at that moment; setItems
     * afterwards does not update it.
     */
    private List<Genre> originalGenres;
    private List<Genre> displayedGenres;

    public GenreAdapter(AppCompatActivity activity, List<Genre> items,
                        GenreClickListener listener, AlbumClickHandler handler) {
        this.displayedGenres = items;
        this.genreListener = listener;
        this.itemListener = handler;

        showDetails = Preferences.getInstance(activity).isDetailsEnabled();

        layoutStyle = Preferences.getInstance(activity).getLayoutStyle("genre_layout");

        artworkManager = ArtworkManager.getInstance(activity);

        updateLayoutId(activity);
    }

    public void reloadLayout(Context context) {
        layoutStyle = Preferences.getInstance(context).getLayoutStyle("genre_layout");
        updateLayoutId(context);
        notifyDataSetChanged();
    }

    /**
     * Reads the theme at call time, so calling reloadLayout after a theme switch picks the
     * matching resource for holders created from then on.
     */
    private void updateLayoutId(Context context) {
        layoutResId = Preferences.getInstance(context).getLayoutId(
                "genre_layout", ThemeUtils.isDarkTheme());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AlbumHolder holder;
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        ThemeUtils.isDarkTheme();
        holder = new AlbumHolder(v, itemListener, true);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AlbumHolder) holder).bind(getItem(position),
                artworkManager, showDetails, layoutStyle, genreListener);
    }

    public void clearItems() {
        // Clears in place; if the last filter had an empty query this list is originalGenres, and
        // the search copy is cleared with it.
        displayedGenres.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return displayedGenres.get(position).getId();
    }

    public Genre getItem(int position) {
        return displayedGenres.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return displayedGenres == null ? 0 : displayedGenres.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Adopts the result list object itself rather than copying into the old one.
                displayedGenres = (List<Genre>)results.values; // has the filtered values
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                List<Genre> filteredList = new ArrayList<Genre>();

                if (originalGenres == null) {
                    // saves the original data in originalGenres
                    originalGenres = new ArrayList<Genre>(displayedGenres);
                }

                // A null or empty query returns the whole snapshot, undoing any earlier narrowing.
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = originalGenres.size();
                    results.values = originalGenres;
                } else {
                    // Lowercases both sides for the substring test: query "Ro" matches "Rock" and
                    // "Hard rock" but not "Jazz"; null names are skipped.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalGenres.size(); i++) {
                        Genre item = originalGenres.get(i);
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

    public void resumeArtwork() {
        artworkManager.resumeLoading();
    }

    public void pauseArtwork() {
        artworkManager.pauseLoading();
    }

    public List<Genre> getItems() {
        return displayedGenres;
    }

    public void setItems(List<Genre> items) {
        this.displayedGenres = items;
    }

    @Override
    public Character getSectionHeader(int position) {
        // Null or empty names are grouped under 'U'; other names use their first character
        // unchanged.
        String name = getItem(position).getName();
        if (TextUtils.isEmpty(name)) {
            return 'U';
        }
        return name.charAt(0);
    }
}
