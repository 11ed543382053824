/*
 * Shows the library tabs in a drag-to-reorder list inside a MaterialDialog and saves the order and
 * enabled flags on OK. onCreateDialog builds the adapter from Preferences, wraps it with a
 * RecyclerViewDragDropManager and attaches that manager to the list. The positive callback writes
 * the adapter's current items back under "choose_tab". onPause and onDestroyView reach the same
 * manager, so they rely on onCreateDialog having run first.
 */
package us.zalmenix.tubeplayer.dialog;

import android.app.Dialog;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import java.util.List;

import us.music.model.LibraryItem;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.TabListAdapter;

public final class ChooseTabsDialog extends DialogFragment {
    private AppCompatActivity activity;
    /**
     * Created in onCreateDialog; onPause cancels its drag and onDestroyView releases it.
     */
    RecyclerViewDragDropManager dragManager;
    private int positiveLabel = R.string.ok;

    @Override // android.support.v4.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        this.activity = (AppCompatActivity) getActivity();
        View view = this.activity.getLayoutInflater().inflate(R.layout.dialog_recyclerview, null, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.tabs_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        // The adapter holds the list the user reorders and toggles; onPositive reads it back from
        // here.
        final TabListAdapter tabListAdapter = new TabListAdapter(Preferences.getInstance(this.activity).getLibraryItems(false));
        this.dragManager = new RecyclerViewDragDropManager();
        this.dragManager.setDraggingItemShadowDrawable((NinePatchDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        // The list gets the wrapped adapter, not the raw one, so drag moves pass through the
        // manager. attachRecyclerView runs only after the adapter and animator are set.
        RecyclerView.Adapter wrappedAdapter = this.dragManager.createWrappedAdapter(tabListAdapter);
        RefactoredDefaultItemAnimator refactoredDefaultItemAnimator = new RefactoredDefaultItemAnimator();
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(refactoredDefaultItemAnimator);
        // Only below API 21 is a shadow decoration added to the items.
        if (!(Build.VERSION.SDK_INT >= 21)) {
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }
        this.dragManager.attachRecyclerView(recyclerView);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(this.activity.getString(R.string.choose_tabs));
        return builder.customView(view, false).positiveText(this.positiveLabel).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
            @Override // com.afollestad.materialdialogs.MaterialDialog.ButtonCallback
            public final void onPositive(MaterialDialog dialog) {
                Preferences prefs = Preferences.getInstance(ChooseTabsDialog.this.activity);
                List<LibraryItem> items = tabListAdapter.getItems();
                StringBuilder sb = new StringBuilder();
                int size = items.size();
                // stored as "name:y|n" entries separated by ";"
                for (int i = 0; i < size; i++) {
                    LibraryItem libraryItem = items.get(i);
                    sb.append(libraryItem.getName());
                    sb.append(":");
                    sb.append(libraryItem.isEnabled() ? "y" : "n");
                    // Leaves no trailing separator. Songs enabled and Albums disabled, for
                    // example, give "Songs:y;Albums:n", and an empty list stores "".
                    if (i != size - 1) {
                        sb.append(";");
                    }
                }
                prefs.putString("choose_tab", sb.toString());
                ChooseTabsDialog.this.dismiss();
            }

            @Override // com.afollestad.materialdialogs.MaterialDialog.ButtonCallback
            public final void onNegative(MaterialDialog dialog) {
                ChooseTabsDialog.this.dismiss();
            }
        }).build();
    }

    @Override // android.support.v4.app.DialogFragment, android.support.v4.app.Fragment
    public final void onResume() {
        super.onResume();
    }

    @Override // android.support.v4.app.Fragment
    public final void onPause() {
        // Ends any drag in progress so it does not outlive the pause.
        this.dragManager.cancelDrag();
        super.onPause();
    }

    @Override // android.support.v4.app.DialogFragment, android.support.v4.app.Fragment
    public final void onDestroyView() {
        // Frees the drag manager together with the view it was attached to.
        this.dragManager.release();
        super.onDestroyView();
    }
}
