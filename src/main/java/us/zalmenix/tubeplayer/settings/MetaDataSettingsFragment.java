/*
 * Metadata settings screen. setupPreferences registers this fragment as the click listener on
 * three image-deletion entries and two scrobbler app links, and enables the show-top-rated entry
 * only for the pro version. onPreferenceClick dispatches on the clicked entry's key: the scrobbler
 * links open that app's store page, and each delete entry starts a BackgroundTask on
 * BackgroundTask.EXECUTOR whose doInBackground deletes images through DensityUtil and whose
 * onPostExecute toasts the number deleted if the fragment still has an activity.
 */
package us.zalmenix.tubeplayer.settings;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import us.music.preferences.BasePreferenceFragment;
import us.music.tasks.BackgroundTask;
import us.music.utils.DensityUtil;
import us.music.utils.MarketUtils;
import us.music.utils.Preferences;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;

public final class MetaDataSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    @Override
    protected final void setupPreferences(PreferenceScreen preferenceScreen) {
        Preference findPreference = preferenceScreen.findPreference("delete_album_images");
        findPreference.setOnPreferenceClickListener(this);
        Preference findPreference2 = preferenceScreen.findPreference("delete_artist_images");
        findPreference2.setOnPreferenceClickListener(this);
        Preference findPreference3 = preferenceScreen.findPreference("delete_all_images");
        findPreference3.setOnPreferenceClickListener(this);
        // The variable is reused for the two link entries because only their listener registration
        // is needed afterwards.
        findPreference = preferenceScreen.findPreference("get_scrobble_droid");
        findPreference.setOnPreferenceClickListener(this);
        findPreference = preferenceScreen.findPreference("get_simple_last_fm");
        findPreference.setOnPreferenceClickListener(this);
        Preference findPreference4 = preferenceScreen.findPreference("show_top_rated");
        // The early return keeps the enabled entry from getting the buy-pro summary.
        if (Preferences.getInstance(getActivity()).isProVersion()) {
            findPreference4.setEnabled(true);
            return;
        }
        findPreference4.setEnabled(false);
        findPreference4.setSummary(R.string.buy_pro_version_for_feature);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        BackgroundTask task;
        // Dispatches on the key string, which must match the keys used in setupPreferences; keys
        // that match no case fall through to the false return.
        switch (preference.getKey()) {
            case "get_scrobble_droid":
                // Both link cases open the store page for the package named in the call.
                MarketUtils.openAppPage(getActivity(), "net.jjc1138.android.scrobbler");
                break;
            case "get_simple_last_fm":
                MarketUtils.openAppPage(getActivity(), "com.adam.aslfms");
                break;
            case "delete_artist_images":
                task = new BackgroundTask() {
                    @Override
                    protected final Object doInBackground() {
                        // The result is cast to Integer in onPostExecute, so the deletion call
                        // must return an Integer count or null.
                        return DensityUtil.getInstance().deleteArtistImages(MetaDataSettingsFragment.this.getActivity());
                    }

                    @Override
                    protected final void onPostExecute(Object obj) {
                        Integer num = (Integer) obj;
                        super.onPostExecute(num);
                        // The fragment can lose its activity while the task runs, so getActivity
                        // is checked before building the toast. A null count is shown as 0; a
                        // count of 12, for example, fills the deleted_images_count format with 12.
                        if (MetaDataSettingsFragment.this.getActivity() != null) {
                            Context activity = MetaDataSettingsFragment.this.getActivity();
                            String string = MetaDataSettingsFragment.this.getActivity().getString(R.string.deleted_images_count, new Object[]{Integer.valueOf(num != null ? num.intValue() : 0)});
                            ToastUtils.show(activity, string, Toast.LENGTH_LONG);
                        }
                    }
                };
                // Each click starts a new task; the empty Void array passes no parameters.
                task.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
                break;
            case "delete_album_images":
                task = new BackgroundTask() {
                    @Override
                    protected final Object doInBackground() {
                        // Same flow as the artist case, but the deletion covers album images.
                        return DensityUtil.getInstance().deleteAlbumImages(MetaDataSettingsFragment.this.getActivity());
                    }

                    @Override
                    protected final void onPostExecute(Object obj) {
                        Integer num = (Integer) obj;
                        super.onPostExecute(num);
                        if (MetaDataSettingsFragment.this.getActivity() != null) {
                            Context activity = MetaDataSettingsFragment.this.getActivity();
                            String string = MetaDataSettingsFragment.this.getActivity().getString(R.string.deleted_images_count, new Object[]{Integer.valueOf(num != null ? num.intValue() : 0)});
                            ToastUtils.show(activity, string, Toast.LENGTH_LONG);
                        }
                    }
                };
                task.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
                break;
            case "delete_all_images":
                task = new BackgroundTask() {
                    @Override
                    protected final Object doInBackground() {
                        // Same flow as the other delete cases, but the deletion covers all images.
                        return DensityUtil.getInstance().deleteAllImages(MetaDataSettingsFragment.this.getActivity());
                    }

                    @Override
                    protected final void onPostExecute(Object obj) {
                        Integer num = (Integer) obj;
                        super.onPostExecute(num);
                        if (MetaDataSettingsFragment.this.getActivity() != null) {
                            Context activity = MetaDataSettingsFragment.this.getActivity();
                            String string = MetaDataSettingsFragment.this.getActivity().getString(R.string.deleted_images_count, new Object[]{Integer.valueOf(num != null ? num.intValue() : 0)});
                            ToastUtils.show(activity, string, Toast.LENGTH_LONG);
                        }
                    }
                };
                task.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
                break;
        }
        // Always returns false, so no click is marked consumed, whichever case ran.
        return false;
    }

    @Override
    protected final int getTitleRes() {
        return R.string.meta_data;
    }

    @Override
    protected final int getPreferencesRes() {
        return R.xml.meta_data_settings;
    }
}
