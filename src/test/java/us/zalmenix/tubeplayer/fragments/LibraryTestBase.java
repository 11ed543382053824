/*
 * Helpers the library tests share for driving the main screen as a finger would. open selects a
 * tab and waits until its list has rows. rows lays the list out on a fixed area and reads each
 * child's first line, and row, tap, longPress and rowMenu find children by that text. menu,
 * dialog, confirm and clickAction work the options menu, the latest dialog and the selection
 * action mode. Each interaction is followed by idle so queued work finishes before the next check.
 */
package us.zalmenix.tubeplayer.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.MainScreenTestBase;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/**
 * The library on the main screen's songs: One and Two by Artist A on Album A (Rock), Three by
 * Artist B on Album B (Jazz). Tabs are opened, their rows read and clicked as a finger would.
 */
public abstract class LibraryTestBase extends MainScreenTestBase {

    protected LibraryPagerFragment pager() {
        return (LibraryPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Selects the tab titled title and gives its page once its list has rows. */
    protected <T extends Fragment> T open(String title, Class<T> type) throws InterruptedException {
        TabLayout tabs = (TabLayout) pager().getView().findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the title with the tab's CharSequence text, and every
            // matching tab is selected, not only the first.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        for (Fragment page : pager().getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                final RecyclerView list = list(page);
                // open returns only for a page whose list has at least one row.
                waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                return type.cast(page);
            }
        }
        // Reached when no child fragment of the pager has the requested type.
        throw new AssertionError("no page " + title);
    }

    protected static RecyclerView list(Fragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.songslist);
    }

    /** The first line of every row, as laid out on a tall screen. */
    protected static List<String> rows(RecyclerView list) {
        // Exact 480 by 6000 specs give the list room to lay out every row of these small
        // libraries, so child order matches row order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.line_one)).getText().toString());
        }
        return rows;
    }

    protected static View row(RecyclerView list, String title) {
        // rows lays the list out again, so the index is valid for getChildAt right after.
        int index = rows(list).indexOf(title);
        if (index < 0) {
            throw new AssertionError("no row " + title + " in " + rows(list));
        }
        return list.getChildAt(index);
    }

    protected void tap(RecyclerView list, String title) {
        row(list, title).performClick();
        idle();
    }

    protected void longPress(RecyclerView list, String title) {
        row(list, title).performLongClick();
        idle();
    }

    protected MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    protected void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Opens the row's menu and picks the item titled item. */
    protected void rowMenu(RecyclerView list, String title, int item) {
        row(list, title).findViewById(R.id.optionbutton).performClick();
        idle();
        // The popup item is matched by its title string, not by its id.
        clickPopupItem(activity.getString(item));
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The titles of the play queue, in order. */
    protected List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (long id : MusicUtils.getQueue()) {
            titles.add(QueueUtils.getSong(activity, id).getTitle());
        }
        return titles;
    }

    /** The multi-select action mode the list started. */
    protected ActionMode actionMode() throws Exception {
        // Reads the delegate's private mActionMode field by reflection; null means no action mode
        // is active, which tests assert after an action ends.
        Field mode = activity.getDelegate().getClass().getDeclaredField("mActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(activity.getDelegate());
    }

    protected void clickAction(int item) throws Exception {
        MenuBuilder menu = (MenuBuilder) actionMode().getMenu();
        // performItemAction dispatches through the action mode's menu as a real click would.
        menu.performItemAction(menu.findItem(item), 0);
        idle();
    }
}
