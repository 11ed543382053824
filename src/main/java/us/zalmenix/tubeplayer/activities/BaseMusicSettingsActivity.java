/*
 * Abstract settings base that applies the user's stored theme colour to the action bar, the status
 * bar and the navigation bar. It overrides hooks declared above it and writes the inherited
 * themeIndex and tintManager fields. The int passed to the setters is used directly as a colour
 * value. When the transparent theme is on, Color.TRANSPARENT replaces that colour on the action
 * bar and the status bar.
 */
package us.zalmenix.tubeplayer.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.music.activities.BaseSettingsActivity;
import us.music.utils.Preferences;
import us.music.utils.VersionUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

public abstract class BaseMusicSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final int getThemeColor() {
        // The stored theme colour, or the default one. The dialog library's dark flag is synced
        // before returning so dialogs match the theme.
        themeIndex = Preferences.getInstance(this).getThemeColor();
        ThemeSingleton.get().darkTheme = isDarkTheme();
        return themeIndex;
    }

    @Override
    public final void setActionBarColor(int themeIndex) {
        final ActionBar actionBar = getSupportActionBar();
        // The transparent theme takes precedence; otherwise the given value is drawn as a solid
        // ColorDrawable.
        if (ThemeUtils.isTransparentTheme()) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            actionBar.setBackgroundDrawable(new ColorDrawable(themeIndex));
        }
    }

    @Override
    public final void setStatusBarColor(int themeIndex) {
        // Bar tinting is only done on KitKat and later; older versions keep their default bars.
        if (VersionUtils.isAtLeastKitKat()) {
            // The tint manager is created on the first call and reused on later ones.
            if (tintManager == null) {
                tintManager = new SystemBarTintManager(this);
            }

            Preferences.getInstance(this);
            Preferences.getInstance(this).getThemeColor();
            tintManager.setStatusBarTintEnabled(true);
            if (ThemeUtils.isTransparentTheme()) {
                tintManager.setStatusBarTintColor(Color.TRANSPARENT);
            } else {
                tintManager.setStatusBarTintColor(themeIndex);
            }

            // Navigation bar colouring needs Lollipop: it uses the theme colour when the
            // coloured-navigation-bar preference is on, and otherwise black for dark themes and
            // white for light ones.
            if (VersionUtils.isAtLeastLollipop()) {
                if (Preferences.getInstance(this).isColoredNavigationBar()) {
                    getWindow().setNavigationBarColor(themeIndex);
                } else {
                    if (isDarkTheme()) {
                        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
                    } else {
                        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.white));
                    }
                }
            }
            // Lays content out as if the status bar were absent and keeps that layout stable; this
            // runs on every call from KitKat onwards.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        }
    }

}
