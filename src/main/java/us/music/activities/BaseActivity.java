/*
 * Base for themed screens. onCreate reads the theme index, switches to AppCompat's dark theme when
 * ThemeManager says dark, and on KitKat and later makes the status bar translucent. The colour
 * helpers share one lazily created SystemBarTintManager. Subclasses opt into preference and
 * media-store listening by implementing the listener interfaces; initSettings and initServices
 * register these listeners and onDestroy removes both. The resumed flag, kept by onResume and
 * onPause, decides whether a library change refreshes at once or is left pending.
 */
package us.music.activities;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.music.utils.Preferences;
import us.music.utils.ThemeManager;

/**
 * A themed activity: it loads the theme before the views are made, draws under a translucent
 * status bar (KitKat and later) that it tints, colours the action bar and navigation bar, follows
 * preference changes and tells a RefreshListener when the media library changes.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Holds loadTheme's result; applyThemeChange refreshes it.
     */
    protected int theme;
    /**
     * Created on first need by applyStatusBarTint or setDummyView, then reused.
     */
    protected SystemBarTintManager tintManager;
    /**
     * Only onResume reads this here, clearing it before it refreshes. A RefreshListener's
     * setRefreshPending has to set it to true, or a change seen while paused is never refreshed.
     */
    protected boolean refreshPending;

    private View dummyView;
    private ContentObserver mediaObserver;
    /**
     * True between onResume and onPause; it decides how the media observer reacts.
     */
    private boolean resumed;

    /**
     * The theme index; called before the activity's views are made.
     */
    protected abstract int loadTheme();

    public abstract void setActionBarColor(int color);

    public abstract void applyStatusBarColor(int color);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadTheme runs first, before any views exist, as its contract requires.
        theme = loadTheme();
        // The manifest's theme is the light one; the dark base theme takes AppCompat's dark twin,
        // so text the layouts leave uncoloured stays readable on their dark backgrounds.
        if (isDarkTheme()) {
            // setTheme must come before super.onCreate so the chosen theme applies to the window
            // the base class sets up.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        }
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets content draw under the status bar; setDummyView then reserves that space.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Finds and sets up the activity's views after setContentView; subclasses fill it in.
     */
    public void initViews() {
    }

    /**
     * Reads the theme again after "base_theme" changed, before the activity is made anew.
     */
    public void applyThemeChange() {
        theme = loadTheme();
    }

    public int getLauncherIconRes() {
        return 0;
    }

    public boolean isDarkTheme() {
        return ThemeManager.getInstance().dark;
    }

    /**
     * Colours the action bar and the status bar with the theme colour.
     */
    public void setupActionBar() {
        applyThemeColor(ThemeManager.getInstance().getPrimaryColor());
    }

    /**
     * Colours the action bar and the status bar.
     */
    public void applyThemeColor(int color) {
        setActionBarColor(color);
        applyStatusBarColor(color);
    }

    /**
     * Tints the status bar with color, or black when "tinted_status_bar" is off.
     */
    public void applyStatusBarTint(int color) {
        if (tintManager == null) {
            // The first call creates the manager and later calls reuse it.
            tintManager = new SystemBarTintManager(this);
        }
        tintManager.setStatusBarTintEnabled(true);
        // The preference defaults to true, so the bar is tinted unless the user turned tinting
        // off.
        tintManager.setStatusBarTintColor(Preferences.getInstance(this).getBoolean("tinted_status_bar", true) ? color : Color.BLACK);
    }

    public void applyNavigationBarColor(int color) {
        // setNavigationBarColor exists from Lollipop on; earlier versions keep their bar
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * The navigation bar takes the theme colour with "tinted_navigation_bar" set, else black in
     * the dark theme and white in the light one.
     */
    public void applyPlayViewColors() {
        if (Preferences.getInstance(this).isColoredNavigationBar()) {
            applyNavigationBarColor(ThemeManager.getInstance().getPrimaryColor());
        } else {
            applyNavigationBarColor(isDarkTheme() ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Shows the action bar's up button; the activity handles android.R.id.home.
     */
    public void initToolbar() {
        // getSupportActionBar is null when the theme has no action bar and no toolbar was set, so
        // call this only after one is in place.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Redraws the action bar's menu, so its items take the current colours.
     */
    public void refreshToolbar() {
        supportInvalidateOptionsMenu();
    }

    /**
     * view fills the space under the translucent status bar and the action bar over it: it takes
     * their heights and the theme colour (updateColorViews), so the content starts below them.
     */
    public void setDummyView(View view) {
        dummyView = view;
        if (tintManager == null) {
            tintManager = new SystemBarTintManager(this);
        }
        // view must already sit in a layout, so that getLayoutParams returns its params.
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // On KitKat and later the height is the top inset including the action bar
        // (getPixelInsetTop(true)). Earlier the status bar is not translucent, so the view
        // collapses to 0.
        params.height = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? tintManager.getConfig().getPixelInsetTop(true) : 0;
        view.setLayoutParams(params);
    }

    public void updateColorViews(int color) {
        // Does nothing until setDummyView has been called.
        if (dummyView != null) {
            dummyView.setBackgroundColor(color);
        }
    }

    /**
     * Lets this activity, if it listens to preference changes, hear them until it is destroyed.
     */
    public void initSettings() {
        // Only activities that implement the listener register; onDestroy checks the same
        // condition before unregistering.
        if (this instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            Preferences.getInstance(this).getPreferences().registerOnSharedPreferenceChangeListener(
                    (SharedPreferences.OnSharedPreferenceChangeListener) this);
        }
    }

    /**
     * Watches the media library for this activity, if it is a RefreshListener: a change while the
     * activity is in front refreshes at once, one while it is away is marked pending and refreshed
     * on its return.
     */
    public void initServices() {
        // The null check stops a second call from registering a second observer.
        if (this instanceof RefreshListener && mediaObserver == null) {
            final RefreshListener listener = (RefreshListener) this;
            // new Handler() binds to the calling thread's looper, so onChange runs on that thread;
            // calling initServices on the main thread lets the listener touch views.
            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    if (resumed) {
                        listener.onMusicRefresh();
                    } else {
                        listener.setRefreshPending();
                    }
                }
            };
            // Passing true also reports changes to the individual track URIs under the audio
            // collection.
            getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A refresh left pending while the activity was away runs once here, after the flag is
        // cleared.
        if (refreshPending && this instanceof RefreshListener) {
            refreshPending = false;
            ((RefreshListener) this).onMusicRefresh();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so from the pause onward changes are only marked pending.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field lets a later initServices call register again.
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }
        if (this instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            Preferences.getInstance(this).getPreferences().unregisterOnSharedPreferenceChangeListener(
                    (SharedPreferences.OnSharedPreferenceChangeListener) this);
        }
        super.onDestroy();
    }

    /**
     * Answers PermissionUtils.checkPermissions.
     */
    public interface PermissionListener {
        void goToMain();

        void onIgnored();
    }

    /**
     * An activity that reloads the library when the media store changes.
     */
    public interface RefreshListener {
        void onMusicRefresh();

        /**
         * Called for a change that arrives while the activity is paused.
         */
        void setRefreshPending();
    }
}
