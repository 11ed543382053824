/*
 * Lists background drawables in a two-column grid and lets the user pick one as the theme
 * background. Once the activity exists, initViews runs from onCreateView or onActivityCreated and
 * starts loader 30. onLoadFinished puts the loader's results into a ThemeAdapter that is created
 * once and reused. A click stores the chosen position in Preferences, sets the drawable on the
 * settings screen's background view and broadcasts the change locally. Users without the pro
 * version also get a button that opens the pro app's store page.
 */
package us.zalmenix.tubeplayer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import us.music.base.BaseFragment;
import us.music.listeners.AlbumClickHandler;
import us.music.utils.MarketUtils;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.SpacingDecoration;
import us.zalmenix.tubeplayer.adapter.ThemeAdapter;
import us.zalmenix.tubeplayer.activities.SettingsActivity;
import us.zalmenix.tubeplayer.loader.DrawableListLoader;
import us.zalmenix.tubeplayer.drawing.ValueHolder;

public final class ThemeBackgroundFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AlbumClickHandler {

    private ThemeAdapter themeAdapter;

    @Override
    public final void onLoadFinished(Loader loader, Object o) {
        // A null or empty result clears any existing adapter and returns before the adapter or
        // list is touched.
        final List<ValueHolder> drawableHolders = (List<ValueHolder>) o;
        if (drawableHolders == null || drawableHolders.isEmpty()) {
            if (themeAdapter != null) {
                themeAdapter.clearItems();
            }
            return;
        }
        // Later loads swap the adapter's item list instead of building a new adapter, so the grid
        // keeps one adapter across reloads.
        if (themeAdapter == null) {
            themeAdapter = new ThemeAdapter(activity, drawableHolders, this);
        } else {
            themeAdapter.items = drawableHolders;
        }

        // The adapter is attached to the RecyclerView only once; after that, notifyDataSetChanged
        // alone refreshes the grid.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(themeAdapter);
        }

        themeAdapter.notifyDataSetChanged();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_theme_drawable, container, false);
        rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.songslist);

        if(getActivity() !=null)
        {
            initViews();
        }

        return rootView;
    }

    @Override
    public final void onItemLongClick(int position) {

    }

    @Override
    public final void onDestroyView() {
        // Loader 30 is destroyed together with the view, and the next initViews starts it again
        // with initLoader.
        activity.getSupportLoaderManager().destroyLoader(30);
        Log.e("destroy", "called");
        super.onDestroyView();
    }

    @Override
    protected final void initViews() {
        // Depends on rootView and recyclerView, which onCreateView sets before either caller
        // reaches this method.
        activity = (AppCompatActivity) getActivity();

        activity.setTitle(R.string.theme_background_pref);
        if (!Preferences.getInstance(activity).isProVersion()) {
            final Button button = (Button) rootView.findViewById(R.id.btn_play_store);
            button.setOnClickListener(this);
            button.setBackgroundColor(ThemeManager.getInstance().getAccentColor());
        } else {
            rootView.findViewById(R.id.btn_play_store).setVisibility(View.GONE);
            rootView.findViewById(R.id.folders_current_directory_text).setVisibility(View.GONE);
        }
        activity.getSupportLoaderManager().initLoader(30, null, this);
        setHasOptionsMenu(true);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.space_10dp)));
    }


    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(activity == null)
        {
            initViews();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onItemClick(final int position) {

        // The item's value is used as a drawable resource id, both for the background view and as
        // the color extra of the broadcast.
        final int drawable = themeAdapter.getItem(position).getValue();

        themeAdapter.setSelectedPosition(position);
        // The saved value is the grid position, not the resource id, so it only points at the same
        // drawable while the loader returns items in the same order.
        Preferences.getInstance(activity).putInt("theme_background_pos", position);
        ((SettingsActivity) activity).findViewById(R.id.background).setBackgroundResource(drawable);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("theme_background_changed")
                .putExtra("color", drawable)
                .putExtra("position", position));
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

    }

    @Override
    public final Loader<List<ValueHolder>> onCreateLoader(final int id, final Bundle args) {

        // The id and args are ignored; this fragment starts only loader 30.
        return new DrawableListLoader(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoaderReset(final Loader loader) {

        if (themeAdapter != null) {
            themeAdapter.clearItems();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onClick(final View v) {
        // Opens the store page for the package named in the pro_package_name string.
        MarketUtils.openAppPage(getActivity(), getActivity().getString(R.string.pro_package_name));
    }
}
