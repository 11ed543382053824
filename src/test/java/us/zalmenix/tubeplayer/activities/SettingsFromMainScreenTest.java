/*
 * Opens SettingsActivity beside the base's main screen and service, changes a setting there, and
 * checks its effect on the running screen, the service or a newly built MainActivity. A custom
 * BroadcastReceiver shadow applies to the whole class. open builds the settings activity on first
 * use, clicks a key on its current page and returns the page shown afterwards.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.TabListAdapter;
import us.zalmenix.tubeplayer.dialog.ChooseTabsDialog;
import us.zalmenix.tubeplayer.settings.SettingsScreensTest;

/** J46, J49, J54: what is chosen in the settings reaches the main screen, the library and the player. */
@Config(shadows = SettingsFromMainScreenTest.AndroidDelivery.class)
public class SettingsFromMainScreenTest extends MainScreenTestBase {

    /**
     * Android's part: a broadcast queued for a receiver that is unregistered before it runs is
     * dropped (the settings' defaults recreate the main screen while its player.refresh is queued);
     * Robolectric 4.18 delivers it all the same.
     */
    @Implements(BroadcastReceiver.class)
    public static class AndroidDelivery extends ShadowBroadcastReceiver {
        /**
         * The receiver this shadow belongs to, which Robolectric injects.
         */
        @RealObject
        private BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // Delivers only while the receiver is still registered with the application. Otherwise
            // the broadcast is dropped without being run or aborted.
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (registered.broadcastReceiver == real) {
                    super.onReceive(context, intent, abort);
                    return;
                }
            }
        }
    }

    private SettingsActivity settings;

    private PreferenceFragment open(String key) {
        // Built once per test and never made visible, since only its fragments and dialogs are
        // used.
        if (settings == null) {
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        }
        SettingsScreensTest.click((PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container), key);
        settings.getSupportFragmentManager().executePendingTransactions();
        // The base idle also hands started services to the service, so the main screen and player
        // see what the settings changed.
        idle();
        return (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Lays the list out at exactly 480 by 1600 px, so view holders exist before the lookup.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void themeColourChosenInTheSettingsRepaintsTheMainScreen() {
        open("theme_color");
        row(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), 1).performClick();
        idle();
        // The dummy view's background must take the chosen colour, which shows the change reached
        // the running main screen.
        assertEquals(0xFFF44336, ((ColorDrawable) activity.findViewById(R.id.dummy).getBackground()).getColor());
    }

    @Test
    public void headsetVolumeChosenInTheSettingsReachesThePlayer() {
        SettingsScreensTest.click(open("headset_bluetooth"), "headset_connect_volume");
        SettingsScreensTest.slide(6);
        idle();
        // A plug broadcast with state 1 reports a plugged-in headset, after which the service's
        // volume must equal the stored 0.3.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(0.3f, service.getVolume(), 0f);
    }

    @Test
    public void tabOrderChosenInTheSettingsReachesTheLibrary() {
        SettingsScreensTest.click(open("display"), "choose_tab");
        MaterialDialog dialog = (MaterialDialog) ((ChooseTabsDialog) settings.getSupportFragmentManager().findFragmentByTag("Diag")).getDialog();
        RecyclerView list = (RecyclerView) dialog.getCustomView().findViewById(R.id.tabs_list);
        // Moves the tab at position 4 to the top and then clicks the check box of the row now at
        // position 3, before confirming.
        WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), TabListAdapter.class).onMoveItem(4, 0);
        row(list, 3).findViewById(R.id.tab_check).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // A new MainActivity is built so the saved tab choice is read during its setup. It must
        // show six tabs, with "Albums" first and "Artists" fourth.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Albums", tabs.getTabAt(0).getText().toString());
        assertEquals("Artists", tabs.getTabAt(3).getText().toString());
    }
}
