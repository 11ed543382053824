/*
 * Sets up a two-tab pager with the equalizer first and sound effects second. Each page's id is the
 * page count at the moment it is added, so the ids are 0 and 1. The tabs are fixed and fill the
 * width, and the pager always reopens on tab 0.
 */
package us.zalmenix.tubeplayer.fragments;

import android.support.design.widget.TabLayout;

import us.music.adapters.PageListBuilder;
import us.zalmenix.tubeplayer.R;

public final class EffectsPagerFragment extends ViewPagerTabFragment {

    @Override
    protected void setPagerAdapter(PageListBuilder pager) {

        pager.addPage(EqualizerFragment.class, pager.getCount(), activity.getString(R.string.equalizer));
        pager.addPage(SoundEffectsFragment.class, pager.getCount(),
                activity.getString(R.string.sound_effects));
    }

    @Override
    public int getTabGravity() {
        return TabLayout.GRAVITY_FILL;
    }

    @Override
    public int getTabMode() {
        return TabLayout.MODE_FIXED;
    }

    @Override
    protected int getRestoredTabPosition() {
        return 0;
    }

}
