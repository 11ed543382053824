/*
 * Puts the same inset on all four sides of every item, so neighbours end up twice as far apart:
 * with spacing 8, edges get 8 and the gaps between items get 16.
 */
package us.zalmenix.tubeplayer.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {

	private int spacing;

	public SpacingDecoration(final int spacing) {
		this.spacing = spacing;
	}

	@Override
	public final void getItemOffsets(final Rect rect, final View view, final RecyclerView recyclerView, final RecyclerView.State state) {
		rect.left = this.spacing;
		rect.right = this.spacing;
		rect.bottom = this.spacing;
		rect.top = this.spacing;
	}
}
