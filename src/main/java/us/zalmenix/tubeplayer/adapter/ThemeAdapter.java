/*
 * Shows a list of ValueHolder theme entries through SectionedAdapter using only track rows: the
 * header and placeholder factories return null, and bindHeader does nothing. Each row is a
 * ThemeHolder inflated from theme_drawable_item and bound with its entry and selectedPosition.
 * selectedPosition starts from the saved theme preference and is changed by setSelectedPosition,
 * which rebinds every row. Row clicks go to the AlbumClickHandler handed to each holder.
 */
package us.zalmenix.tubeplayer.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import us.music.listeners.AlbumClickHandler;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.holder.ThemeHolder;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.drawing.ValueHolder;

public final class ThemeAdapter extends SectionedAdapter<RecyclerView.ViewHolder, Object, ValueHolder, Object> {

    /**
     * Index of the chosen theme; it is passed to every bind.
     */
    private int selectedPosition = 0;

    private ArtworkManager imageLoader;
    private AlbumClickHandler themeListener;

    public ThemeAdapter(AppCompatActivity context, List<ValueHolder> items, AlbumClickHandler listener) {
        // items is the inherited SectionedAdapter field; it holds the caller's list, so clearItems
        // empties that list.
        this.items = items;
        imageLoader = ArtworkManager.getInstance(context);
        themeListener = listener;
        selectedPosition = Preferences.getInstance(context).getSelectedTheme();
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move when entries are removed.
        return position;
    }

    public ValueHolder getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public List<ValueHolder> getItems() {
        return items;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full refresh rebinds every row, so both the old and the new selection are redrawn.
        notifyDataSetChanged();
    }

    @Override
    protected void bindTrack(RecyclerView.ViewHolder holder, int position) {
        final ThemeHolder themeHolder = (ThemeHolder) holder;
        final ValueHolder theme = getItem(position);
        themeHolder.bind(theme, selectedPosition);
    }

    @Override
    protected RecyclerView.ViewHolder createPlaceholderViewHolder() {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createTrackViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_drawable_item, parent, false);
        // Each holder gets the listener, so clicks are handled there rather than in this adapter.
        return new ThemeHolder(v, themeListener);
    }

    @Override
    public Object getItemObject(int position) {
        return getItem(position);
    }
}
