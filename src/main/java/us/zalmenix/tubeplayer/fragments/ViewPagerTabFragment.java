/*
 * Serves as the base for fragments that show pages in a ViewPager with a TabLayout, colouring the
 * tabs and root view from the current theme. onCreateView inflates the layout named by
 * getLayoutResId. Once the activity is available, setupPager runs initViews, lets the subclass
 * fill a PageListBuilder through setPagerAdapter, binds it to the pager and tabs, and moves to the
 * tab restored from Preferences. Tab and page callbacks track the current position, and
 * onDestroyView stores it as the last used tab before clearing activity.
 */
package us.zalmenix.tubeplayer.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.music.adapters.PageListBuilder;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

public abstract class ViewPagerTabFragment extends Fragment implements TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener {

    protected AppCompatActivity activity;
    protected View rootView;
    protected TabLayout tabLayout;
    protected View tabLineView;
    private ViewPager viewPager;
    private PageListBuilder pagerAdapter;
    /**
     * Updated by the tab and page callbacks; if none of them fires before onDestroyView, this
     * initial value is what gets stored.
     */
    private int lastTabPosition = 7;

    protected abstract void setPagerAdapter(PageListBuilder adapter);

    /**
     * Subclasses that override this must call super first, because setupPager relies on the pager
     * and tabs found here.
     */
    protected void initViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setTabGravity(getTabGravity());
        tabLayout.setTabMode(getTabMode());

        tabLineView = rootView.findViewById(R.id.line);
        updateTabColors();
    }

    /**
     * Does nothing until initViews has found tabLayout, and needs activity to be set for the text
     * colours. Transparent themes clear the tab, line and indicator colours. Other themes fill the
     * tab and line with the primary colour and mark the indicator with the accent colour.
     */
    public final void updateTabColors() {

        if (tabLayout != null) {
            if (ThemeUtils.isTransparentTheme()) {
                tabLayout.setBackgroundColor(Color.TRANSPARENT);
                tabLineView.setBackgroundColor(Color.TRANSPARENT);
                setTabIndicatorColor(Color.TRANSPARENT);
            } else {
                tabLayout.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
                tabLineView.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
                setTabIndicatorColor(ThemeManager.getInstance().getAccentColor());
            }
            tabLayout.setTabTextColors(ContextCompat.getColor(activity, R.color.transparent_white), Color.WHITE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        if (ThemeUtils.isTransparentTheme()) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            if (ThemeManager.getInstance().dark) {
                rootView.setBackgroundResource(R.color.black);
            } else {
                rootView.setBackgroundResource(R.color.white);
            }
        }
        // setupPager needs the activity; when it is not attached yet, onActivityCreated does the
        // setup.
        if(getActivity() !=null)
        {
            activity = (AppCompatActivity) getActivity();
            setupPager();
        }

        return rootView;
    }

    protected int getLayoutResId() {

        return R.layout.fragment_viewpager_tab;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if(activity == null)
        {
            activity = (AppCompatActivity) getActivity();
            setupPager();
        }
        setHasOptionsMenu(true);
    }


    private void setupPager() {
        initViews();
        pagerAdapter = new PageListBuilder(activity, this);
        setPagerAdapter(pagerAdapter);
        viewPager.setAdapter(pagerAdapter);
        // keep all pages alive
        if (pagerAdapter.getCount() > 0) {
            // With four pages the limit becomes 3, so every page other than the visible one is
            // kept alive.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        }
        viewPager.addOnPageChangeListener(this);
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);
        int tabPosition = getRestoredTabPosition();
        // Selecting a tab is skipped when the adapter has no pages.
        if (pagerAdapter.getCount() > 0) {
            viewPager.setCurrentItem(tabPosition);
        }
    }

    /**
     * Converts the saved tab through the adapter's getTabPosition; subclasses can override this to
     * start on another page.
     */
    protected int getRestoredTabPosition() {
        // restore the users pager position
        final int lastTab = Preferences.getInstance(activity).getLastUsedTab();
        return pagerAdapter.getTabPosition(lastTab);
    }

    @Override
    public void onDestroyView() {
        // Written before activity is cleared. Clearing it lets onActivityCreated rebuild the pager
        // for a new view. The effects pager, which never restores its tab, leaves the library's.
        if (!(this instanceof EffectsPagerFragment)) {
            Preferences.getInstance(activity).putInt("last_used_tab", lastTabPosition);
        }
        activity = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {
        lastTabPosition = tab.getPosition();
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        lastTabPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        lastTabPosition = tab.getPosition();
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {

    }

    /**
     * A transparent theme overrides any colour passed in.
     */
    public final void setTabIndicatorColor(int color) {
        if (ThemeUtils.isTransparentTheme()) {
            tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        } else {
            tabLayout.setSelectedTabIndicatorColor(color);
        }
    }

    /**
     * Subclasses can override this method and getTabGravity to change the tab layout; initViews
     * reads both.
     */
    public int getTabMode() {
        return TabLayout.MODE_SCROLLABLE;
    }

    public int getTabGravity() {
        return TabLayout.GRAVITY_CENTER;
    }
}
