/*
 * Loader whose background work passes its placeholder drawable and bitmap, both fixed at
 * construction, with the loader's context to ArtworkManager.getInstance().createBlurredDrawable
 * and returns the result.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.artwork.ArtworkManager;

public final class ArtworkLoader extends BaseLoader {

	private Bitmap bitmap;
	private Drawable placeholder;

	public final Object loadInBackground() {
		return ArtworkManager.getInstance().createBlurredDrawable(getContext(), placeholder, bitmap);
	}

	public ArtworkLoader(Context context, Drawable placeholder, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
		this.placeholder = placeholder;
	}
}
