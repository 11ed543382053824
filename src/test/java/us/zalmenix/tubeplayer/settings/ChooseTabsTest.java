/*
 * Opens the display settings in the test host activity and clicks the choose_tab preference to
 * show the tab dialog. The test then edits the dialog's list: it moves a row, unticks one, and
 * checks both the stored string and the library items that remain shown. A second pass moves a row
 * and cancels, and the stored string must stay the same.
 */
package us.zalmenix.tubeplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.music.model.LibraryItem;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.TabListAdapter;
import us.zalmenix.tubeplayer.dialog.ChooseTabsDialog;

/** J46: the library tabs are reordered and switched in the display settings' dialog. */
@RunWith(RobolectricTestRunner.class)
public class ChooseTabsTest {

    private MaterialDialog openDialog(SettingsScreensTest.Host host) {
        DisplaySettingsFragment display = new DisplaySettingsFragment();
        // commitNow and an idle build the preference screen before it is clicked.
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, display).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsScreensTest.click(display, "choose_tab");
        // The dialog fragment is found by the tag "Diag".
        return (MaterialDialog) ((ChooseTabsDialog) host.getSupportFragmentManager().findFragmentByTag("Diag")).getDialog();
    }

    @Test
    public void reorderedAndUntickedTabsAreStoredInTheirOrder() {
        SettingsScreensTest.Host host = Robolectric.setupActivity(SettingsScreensTest.Host.class);
        MaterialDialog dialog = openDialog(host);
        RecyclerView list = (RecyclerView) dialog.getCustomView().findViewById(R.id.tabs_list);
        TabListAdapter tabs = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), TabListAdapter.class);
        // Moves the row at index 4 (Albums) to the top. This gives Albums, Playlists, Recent,
        // Genres, Artists, Songs, Folders, which puts Genres at index 3.
        tabs.onMoveItem(4, 0);
        // A layout pass creates the view holders, so one can be found by its adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        CheckBox genres = (CheckBox) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tab_check);
        assertEquals("Genres", genres.getText().toString());
        genres.performClick();
        // The positive button saves the order and the ticks.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Each tab is stored in list order with y for ticked and n for unticked.
        assertEquals("Albums:y;Playlists:y;Recent:y;Genres:n;Artists:y;Songs:y;Folders:y",
                Preferences.getInstance(host).getString("choose_tab", null));
        List<String> shown = new ArrayList<>();
        // With true, the unticked Genres is left out.
        for (LibraryItem item : Preferences.getInstance(host).getLibraryItems(true)) {
            shown.add(item.getName());
        }
        assertEquals("[Albums, Playlists, Recent, Artists, Songs, Folders]", shown.toString());

        dialog = openDialog(host);
        list = (RecyclerView) dialog.getCustomView().findViewById(R.id.tabs_list);
        WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), TabListAdapter.class).onMoveItem(0, 6);
        // The negative button discards the move, so the stored string is unchanged.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Albums:y;Playlists:y;Recent:y;Genres:n;Artists:y;Songs:y;Folders:y",
                Preferences.getInstance(host).getString("choose_tab", null));
    }
}
