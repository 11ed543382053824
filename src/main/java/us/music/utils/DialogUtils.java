/*
 * Every show goes through a finishing check: a Context that is an Activity on its way out gets no
 * dialog or menu, while a non-Activity context always passes. showDeleteDialog builds a
 * MaterialDialog with delete and cancel buttons and passes whichever button closed it to the
 * caller's ButtonCallback. The caller then decides what each action means.
 */
package us.music.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.zalmenix.tubeplayer.R;

/**
 * Shows dialogs and popup menus, but never over an activity that is finishing: a window there
 * would leak or fail.
 */
public final class DialogUtils {

    /** Told which button closed a dialog. */
    public interface ButtonCallback {
        void onButtonClick(DialogAction action);
    }

    private DialogUtils() {
    }

    public static void show(Context context, MaterialDialog dialog) {
        if (!isFinishing(context)) {
            dialog.show();
        }
    }

    public static void show(FragmentActivity activity, DialogFragment dialog, String tag) {
        // This overload takes a FragmentActivity directly, so its check needs no type test.
        if (!activity.isFinishing()) {
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /** Shows the menu and returns true, or returns false when it cannot be shown. */
    public static boolean preparePopupMenu(Context context, PopupMenu menu) {
        if (isFinishing(context)) {
            return false;
        }
        menu.show();
        return true;
    }

    /** Asks before the tracks of the named album or artist are deleted; every button is passed on. */
    public static void showDeleteDialog(Context context, String name, final ButtonCallback callback) {
        show(context, new MaterialDialog.Builder(context)
                .title(R.string.confirm_delete)
                .content(context.getString(R.string.delete_summary, name))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        callback.onButtonClick(which);
                    }
                })
                .build());
    }

    private static boolean isFinishing(Context context) {
        // instanceof is false for null, so a null context counts as not finishing.
        return context instanceof Activity && ((Activity) context).isFinishing();
    }
}
