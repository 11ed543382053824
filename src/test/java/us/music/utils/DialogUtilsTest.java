/*
 * Robolectric tests of the dialog helpers, all hosted by one activity built for each test
 * instance. Each test opens a dialog, then press clicks a button on the newest dialog and drains
 * the main looper. That way the button's callback or started activity is already in place before
 * the assertions read it.
 */
package us.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.music.RateAppHelper;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * Built through the full create, start and resume cycle, so dialogs can attach to a live
     * window until a test finishes the activity.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    private void press(DialogAction button) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(button).performClick();
        // A click may post work to the main looper, and idling runs that work now so its results
        // can be checked right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteDialogPassesEachButtonOnOnce() {
        final List<DialogAction> pressed = new ArrayList<>();
        DialogUtils.ButtonCallback callback = new DialogUtils.ButtonCallback() {
            @Override
            public void onButtonClick(DialogAction action) {
                pressed.add(action);
            }
        };
        DialogUtils.showDeleteDialog(activity, "Abbey Road", callback);
        press(DialogAction.POSITIVE);
        // A second dialog for the second button. The list must end with exactly one entry per
        // press, in press order, so a callback that fires twice or not at all fails the size
        // check.
        DialogUtils.showDeleteDialog(activity, "Abbey Road", callback);
        press(DialogAction.NEGATIVE);
        assertEquals(2, pressed.size());
        assertEquals(DialogAction.POSITIVE, pressed.get(0));
        assertEquals(DialogAction.NEGATIVE, pressed.get(1));
    }

    @Test
    public void nothingIsShownOverAFinishingActivity() {
        // Once the activity is finishing, show must skip the dialog entirely and preparePopupMenu
        // must report false.
        activity.finish();
        DialogUtils.show(activity, new MaterialDialog.Builder(activity).content("x").build());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(DialogUtils.preparePopupMenu(activity, new PopupMenu(activity, new View(activity))));
    }

    @Test
    public void rateDialogOpensTheStorePageOrAMailToTheDeveloper() {
        RateAppHelper.rateApp(activity, "dev@example.com");
        press(DialogAction.POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        RateAppHelper.rateApp(activity, "dev@example.com");
        // The neutral button instead starts a SENDTO mail to the address that was passed to
        // rateApp.
        press(DialogAction.NEUTRAL);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dev@example.com", mail.getDataString());
    }
}
