/*
 * Theme hooks shared by the music activities: loading the theme index, colouring the action bar,
 * the status bar and the navigation bar, and guarding onResume. When ThemeUtils reports a dark
 * theme, the action bar and the status bar tint become transparent and the colour passed in is
 * ignored.
 */
package us.zalmenix.tubeplayer.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.music.activities.BaseActivity;
import us.music.utils.AppUtils;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.utils.ThemeUtils;
import com.crash.report.ErrorLogger;

public class BaseMusicActivity extends BaseActivity {

	@Override
	protected final int loadTheme() {
		// Reads the stored theme index, with "1" as the default, and copies this activity's dark
		// flag into the dialog library's theme.
		theme = Preferences.getInstance(this).getThemeIndex("1");
		ThemeSingleton.get().darkTheme = BaseMusicActivity.this.isDarkTheme();
		return theme;
	}

	@Override
	public final void setActionBarColor(final int color) {
		final ActionBar supportActionBar = this.getSupportActionBar();
		if (ThemeUtils.isDarkTheme()) 
			supportActionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		else
			supportActionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	@Override
	protected void onResume() {

		try {
			super.onResume();
        } catch (final Exception e2) {
            ErrorLogger.logException(e2);
        }
	}

	public final void applyStatusBarTheme() {
		final int actionBarColor = ThemeManager.getInstance().getPrimaryColor();
		this.applyStatusBarColor(actionBarColor);
	}

	/**
	 * Applies the primary colour to the navigation bar, not to the action bar.
	 */
	public final void applyActionBarTheme() {
		final int actionBarColor = ThemeManager.getInstance().getPrimaryColor();
		this.applyNavigationBarColor(actionBarColor);
	} 

   @Override
   public final void applyStatusBarColor(final int actionBarColor) {
		// Does nothing on platforms without status bar tint support.
		if (AppUtils.supportsStatusBarTint()) {
			if (ThemeUtils.isDarkTheme()) {
				if (this.tintManager == null) {
					this.tintManager = new SystemBarTintManager(this);
				}
				this.tintManager.setStatusBarTintColor(Color.TRANSPARENT);
				// In the dark theme the navigation bar takes the primary colour, not the
				// actionBarColor argument.
				this.applyNavigationBarColor(ThemeManager.getInstance().getPrimaryColor());
			} else {
				this.applyStatusBarTint(actionBarColor);
			}
		}
   }
}
