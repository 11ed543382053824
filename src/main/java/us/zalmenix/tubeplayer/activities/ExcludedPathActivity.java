/*
 * Lists the excluded folders through a StringListLoader. A tap asks whether to include that folder
 * again. If confirmed, the folder is removed from the excluded set in Preferences, the folder
 * broadcast is sent and the loader restarts so the list shows the change.
 */
package us.zalmenix.tubeplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import us.music.utils.DialogUtils;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.loader.StringListLoader;

/**
 * The folders left out of the library (extra "type" 2, the drawer's excluded folders; StringListLoader
 * reads type 0 as the hidden songs). A tap on a folder offers to take it back into the library.
 */
public class ExcludedPathActivity extends BaseMusicActivity implements LoaderManager.LoaderCallbacks<Object>,
        AdapterView.OnItemClickListener {

    /**
     * Bound in onCreate; it shows the empty view until an adapter with items is set.
     */
    private ListView list;
    /**
     * Read from the intent with a default of 2. It must be set before initLoader, because
     * onCreateLoader passes it to the loader.
     */
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excluded_path);
        initToolbar();
        getSupportActionBar().setTitle(R.string.excluded_folders);
        type = getIntent().getIntExtra("type", 2);
        list = (ListView) findViewById(R.id.list);
        // A ListView with a null or empty adapter shows this view, so it also covers the time
        // before the first load.
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener(this);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new StringListLoader(this, type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The loader's result is assumed to be a List of path strings. A new ArrayAdapter replaces
        // the old one after each load.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, (List<String>) data));
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path is read from the adapter at tap time and captured for the dialog callback.
        final String path = (String) parent.getItemAtPosition(position);
        DialogUtils.show(this, new MaterialDialog.Builder(this)
                .title(R.string.include_folder)
                .content(path)
                .positiveText(R.string.include)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The preference is updated before the loader restarts, so the reload no
                        // longer sees this path.
                        Preferences.getInstance(ExcludedPathActivity.this).removeExcludedFolder(path,
                                ExcludedPathActivity.this);
                        // the song lists reload on the same broadcast the folder menu sends
                        sendBroadcast(new Intent(".FOLDER_EXCLUDED"));
                        // Reloads the list so the included folder drops out of it.
                        getSupportLoaderManager().restartLoader(0, null, ExcludedPathActivity.this);
                    }
                })
                .build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
