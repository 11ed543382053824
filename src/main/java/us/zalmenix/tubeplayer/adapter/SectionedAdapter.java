/*
 * Maps RecyclerView positions onto one header row plus a list of items of type T. The item count
 * is the size plus one. The view type is chosen by whether getItemObject returns null, and
 * creation and binding dispatch to the subclass's header or track methods.
 */
package us.zalmenix.tubeplayer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list with one header row above its items. Position 0 is the header, bound by bindHeader; every
 * later position is an item, bound by bindTrack with its adapter position, which getItem maps to
 * items. A subclass without a header overrides getItemCount, getItem and getItemObject so that
 * every position is an item. H and F name what the header and footer stand for.
 */
public abstract class SectionedAdapter<VH extends RecyclerView.ViewHolder, H, T, F> extends RecyclerView.Adapter<VH> {

    /**
     * View types handed to RecyclerView; onCreateViewHolder and onBindViewHolder branch on them.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public List<T> items;
    /**
     * The unfiltered items, kept by a subclass's filter from its first run.
     */
    protected List<T> originalItems;

    protected abstract VH createHeaderViewHolder(ViewGroup parent);

    protected abstract VH createTrackViewHolder(ViewGroup parent);

    /**
     * A holder standing in for a header that has no view of its own.
     */
    protected abstract VH createPlaceholderViewHolder();

    protected abstract void bindHeader(VH holder);

    protected abstract void bindTrack(VH holder, int position);

    public T getItem(int position) {
        // Shifts by one for the header: position 3 reads items[2]. Position 0 is out of range
        // here.
        return items.get(position - 1);
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * The item shown at an adapter position, or null for the header row.
     */
    public Object getItemObject(int position) {
        return position == 0 ? null : getItem(position);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list still gives 1 for the header row, while a null list gives 0 and shows no
        // header either.
        return items == null ? 0 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // An item that is itself null also gets the header type, since only null is tested.
        return getItemObject(position) == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than TYPE_HEADER is built as a track holder.
        return viewType == TYPE_HEADER ? createHeaderViewHolder(parent) : createTrackViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            bindHeader(holder);
        } else {
            bindTrack(holder, position);
        }
    }
}
