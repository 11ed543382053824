/*
 * Immutable holder for a TransitionDrawable; its only constructor sets the second drawable field
 * to null, so in this code that field stays null for every instance.
 */
package us.zalmenix.tubeplayer.drawing;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public final class TransitionHolder {
    public final TransitionDrawable transition;
    public final Drawable drawable;

    public TransitionHolder(TransitionDrawable transition) {
        this.transition = transition;
        this.drawable = null;
    }
}
