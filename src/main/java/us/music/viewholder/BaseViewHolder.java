/*
 * Subclasses find their views in bindViews, which the constructor calls right after storing the
 * listener.
 */
package us.music.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A view holder that keeps the row's listener and finds its views once, in bindViews.
 */
public abstract class BaseViewHolder<T, L> extends RecyclerView.ViewHolder {

    public final L listener;

    public BaseViewHolder(View view, L listener) {
        super(view);
        this.listener = listener;
        // Runs inside the superclass constructor, before subclass field initializers, so a field
        // set here must not also have an initializer.
        bindViews(view);
    }

    protected abstract void bindViews(View view);

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
