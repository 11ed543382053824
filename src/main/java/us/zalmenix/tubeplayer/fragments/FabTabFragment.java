/*
 * Adds a floating action button to the tab pager layout, looking it up and tinting its ripple and
 * background with the theme accent colour once the parent has built its views.
 */
package us.zalmenix.tubeplayer.fragments;

import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;

import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;

public abstract class FabTabFragment extends ViewPagerTabFragment {

    private FloatingActionButton fab;

    @Override
    protected void initViews() {
        super.initViews();
        // getFab returns null until this line has run.
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        int accentColor = ThemeManager.getInstance().getAccentColor();
        fab.setRippleColor(accentColor);
        fab.setBackgroundTintList(ColorStateList.valueOf(accentColor));
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.fragment_viewpager_tab_fab;
    }

    public final FloatingActionButton getFab() {
        return fab;
    }
}
