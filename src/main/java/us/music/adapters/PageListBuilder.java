/*
 * A FragmentPagerAdapter that keeps an ordered list of page entries. It creates a page's fragment
 * from its class name only when the pager first asks for it. The fragments live in the host
 * fragment's child manager. getItemId returns the entry's id, which FragmentPagerAdapter uses to
 * tag and find that fragment again, so ids must be unique within one adapter.
 */
package us.music.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager pages built from (fragment class, id, title) entries, held as children of the host
 * fragment. The id tells a page's fragment apart whatever its position.
 */
public class PageListBuilder extends FragmentPagerAdapter {

    private final AppCompatActivity activity;
    private final List<Page> pages = new ArrayList<>();

    public PageListBuilder(AppCompatActivity activity, Fragment host) {
        // The child fragment manager ties the pages' lifetime to the host fragment instead of the
        // activity.
        super(host.getChildFragmentManager());
        this.activity = activity;
    }

    public void addPage(Class<? extends Fragment> fragmentClass, int id, String title) {
        pages.add(new Page(fragmentClass, id, title));
        // Each add notifies the pager at once, so pages appear as they are added.
        notifyDataSetChanged();
    }

    /**
     * A saved tab position if the pager still has that page, else 0 (the first page).
     */
    public int getTabPosition(int position) {
        // Example: with 3 pages, a saved 5 or -1 gives 0, and 2 stays 2.
        return position >= 0 && position < pages.size() ? position : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragment.instantiate uses the public no-argument constructor and passes no arguments, so
        // every page class needs such a constructor.
        return Fragment.instantiate(activity, pages.get(position).fragmentClass.getName());
    }

    @Override
    public long getItemId(int position) {
        // The id goes into the fragment's tag, so a fragment already added under that id is reused
        // instead of getItem being called.
        return pages.get(position).id;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    private static final class Page {
        final Class<? extends Fragment> fragmentClass;
        final int id;
        final String title;

        Page(Class<? extends Fragment> fragmentClass, int id, String title) {
            this.fragmentClass = fragmentClass;
            this.id = id;
            this.title = title;
        }
    }
}
