/*
 * Shows one theme swatch and marks it when its position equals the selected position. Taps reach
 * the AlbumClickHandler as adapter positions.
 */
package us.zalmenix.tubeplayer.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import us.music.listeners.AlbumClickHandler;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.drawing.ValueHolder;

/**
 * A theme background swatch in the grid; the selected one is marked, and a tap goes to the
 * listener by position.
 */
public final class ThemeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView image;
    private final View selectedMark;
    private final AlbumClickHandler listener;

    public ThemeHolder(View itemView, AlbumClickHandler listener) {
        super(itemView);
        this.listener = listener;
        image = (ImageView) itemView.findViewById(R.id.theme_image);
        selectedMark = itemView.findViewById(R.id.theme_selected);
        itemView.setOnClickListener(this);
    }

    public void bind(ValueHolder theme, int selectedPosition) {
        // getValue is used as a drawable resource id.
        image.setImageResource(theme.getValue());
        // The layout position is compared, so when the selection moves the adapter must rebind
        // both the old and the new row, or the old mark stays.
        selectedMark.setVisibility(getLayoutPosition() == selectedPosition ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // listener must not be null here, since it is called without a check.
        listener.onItemClick(getAdapterPosition());
    }
}
