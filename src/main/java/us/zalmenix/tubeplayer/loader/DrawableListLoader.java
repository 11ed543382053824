/*
 * Loader that reads the R.array.drawable typed array and returns, in array order, a list of
 * ValueHolder objects, each holding one entry's resource id.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.drawing.ValueHolder;

public final class DrawableListLoader extends BaseLoader {

	public final Object loadInBackground() {
		TypedArray typedArray = getContext().getResources().obtainTypedArray(R.array.drawable);
		List<ValueHolder> arrayList = new ArrayList<>(typedArray.length());
		for (int i = 0; i < typedArray.length(); i++) {
			ValueHolder valueHolder = new ValueHolder();
			// An entry that is not a resource reference yields 0.
			valueHolder.setValue(typedArray.getResourceId(i, 0));
			arrayList.add(valueHolder);
		}
		// Recycling must come after the last read from the typed array.
		typedArray.recycle();
		return arrayList;
	}

	public DrawableListLoader(Context context) {
		super(context);
	}
}
