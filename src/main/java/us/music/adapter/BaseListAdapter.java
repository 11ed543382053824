/*
 * Generic RecyclerView adapter base. onCreateViewHolder and onBindViewHolder only forward to
 * createItemViewHolder and bindItemViewHolder, which subclasses replace. The item count comes from
 * the shared items list. getSectionHeader lets a fast scroller ask for an index letter.
 */
package us.music.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import us.music.viewholder.BaseViewHolder;

/**
 * A list adapter over items, with rows made by createItemViewHolder and filled by
 * bindItemViewHolder. Subclasses with their own item lists override the adapter methods instead.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null after the no-argument constructor. getItemCount then reports 0, while getItem would
     * throw.
     */
    protected List<Object> items;
    protected BaseViewHolder.ItemClickListener listener;
    /**
     * Set by subclasses; nothing here reads it.
     */
    protected int layoutResId;

    public BaseListAdapter() {
    }

    public BaseListAdapter(List<Object> items, BaseViewHolder.ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public Object getItem(int position) {
        // position must be within items; List.get throws otherwise.
        return items.get(position);
    }

    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // A subclass that keeps the default onCreateViewHolder must override this, or the first
        // row creation throws.
        throw new UnsupportedOperationException();
    }

    /**
     * By default nothing is bound.
     */
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The letter that heads the item at position in a fast-scroll index; null for none.
     */
    public Character getSectionHeader(int position) {
        return null;
    }
}
