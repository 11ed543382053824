/*
 * Wraps a caller-owned list of LibraryItem rows for a RecyclerView whose dragging is run by the
 * advrecyclerview drag manager. The same list object is read by getItemCount and onBindViewHolder,
 * reordered in place by onMoveItem, and has its enabled flags written by the check box listeners.
 * getItems therefore returns the edited state without any copy step.
 */
package us.zalmenix.tubeplayer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.List;

import us.music.model.LibraryItem;
import us.zalmenix.tubeplayer.R;

/**
 * The library tabs as rows that are switched on or off with a check box and dragged into a new
 * order by their handle. getItems gives them in the order shown.
 */
public final class TabListAdapter extends RecyclerView.Adapter<TabListAdapter.TabHolder>
        implements DraggableItemAdapter<TabListAdapter.TabHolder> {

    /**
     * Holds the list passed in, not a copy, so every reorder and check change lands in the
     * caller's list.
     */
    private final List<LibraryItem> items;

    public TabListAdapter(List<LibraryItem> items) {
        this.items = items;
        // The drag manager's wrapper needs stable ids.
        setHasStableIds(true);
    }

    public List<LibraryItem> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from LibraryItem.getId, and RecyclerView's stable ids need them to be unique
        // across the list.
        return items.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        final LibraryItem item = items.get(position);
        // A recycled holder still carries the listener of the item it last showed. Without
        // clearing it, setChecked below would write this item's state into that earlier item.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setText(item.getTitle());
        holder.check.setChecked(item.isEnabled());
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                item.setEnabled(checked);
            }
        });
    }

    /**
     * A drag starts only on the handle; x and y are relative to the row.
     */
    @Override
    public boolean onCheckCanStartDrag(TabHolder holder, int position, int x, int y) {
        View handle = holder.dragHandle;
        // The bounds are inclusive on all four edges. For example, a handle spanning left 600 to
        // right 700 accepts x = 700 and rejects x = 550.
        return x >= handle.getLeft() && x <= handle.getRight() && y >= handle.getTop() && y <= handle.getBottom();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(TabHolder holder, int position) {
        // Returns no range, and onCheckCanDrop accepts every target, so the code adds no limit on
        // where a row may be dropped.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            // Remove, then insert, works in both directions. Moving 0 to 2 in [A,B,C] removes A,
            // giving [B,C], and inserting at 2 gives [B,C,A]. notifyItemMoved then reports the
            // same move to the view.
            items.add(toPosition, items.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    /**
     * The check box and handle are looked up once per inflated row. onCheckCanStartDrag reads the
     * handle's bounds, and onBindViewHolder reuses the check box.
     */
    public static final class TabHolder extends AbstractDraggableItemViewHolder {
        final CheckBox check;
        final View dragHandle;

        TabHolder(View view) {
            super(view);
            check = (CheckBox) view.findViewById(R.id.tab_check);
            dragHandle = view.findViewById(R.id.drag_handle);
        }
    }
}
