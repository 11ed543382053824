/*
 * Gives browse screens an action bar and a status bar that start fully transparent and fade in to
 * the theme's primary colour as the list scrolls. setupActionBar builds two white drawables tinted
 * with that colour and hands them to the action bar and to the status bar tint. setBackgroundAlpha
 * then changes both together. initBrowseList sets the layout, runs setupActionBar and only then
 * attaches the scroll listener, so on that path setBackgroundAlpha runs only after both drawables
 * exist.
 */
package us.zalmenix.tubeplayer.activities;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;

public class BaseBrowseActivity extends PlayQueueActivity {
	
	private Drawable actionBarBackground;
	private Drawable statusBarBackground;
	/**
	 * Last alpha applied to both bars, from 0 to 255.
	 */
	public int backgroundAlpha = 0;

	/**
	 * Requires setupActionBar to have run first, because both drawables are created there.
	 */
	public final void setBackgroundAlpha(final int alpha) {
		this.actionBarBackground.setAlpha(alpha);
		this.statusBarBackground.setAlpha(alpha);
		this.backgroundAlpha = alpha;
	}

	public final void setupActionBar(final ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		if (tintManager == null) {
			tintManager = new SystemBarTintManager(this);
		}
		actionBarBackground = ContextCompat.getDrawable(this, R.drawable.white_background);
		statusBarBackground = ContextCompat.getDrawable(this, R.drawable.white_background);

		final int actionBarColor = ThemeManager.getInstance().getPrimaryColor();
		// MULTIPLY over a white drawable leaves the primary colour itself, so at full alpha both
		// bars show exactly that colour.
		final PorterDuffColorFilter actionBarFilter = new PorterDuffColorFilter(actionBarColor,PorterDuff.Mode.MULTIPLY);
		actionBarBackground.setColorFilter(actionBarFilter);
		statusBarBackground.setColorFilter(actionBarFilter);
		
		// older platforms do not redraw the action bar background when its alpha changes
		if (android.os.Build.VERSION.SDK_INT < 17) {
			actionBarBackground.setCallback(actionBarCallback);
			statusBarBackground.setCallback(statusBarCallback);
		} 
		
		// Both bars start invisible; the scroll listener raises the alpha.
		actionBarBackground.setAlpha(0);
		statusBarBackground.setAlpha(0);
		actionBar.setBackgroundDrawable(actionBarBackground);			
		
		Preferences.getInstance(this);
		Preferences.commit();
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintDrawable(statusBarBackground);
		
	}
	
	/**
	 * Lays out a browse screen: the player panel, the action bar and the list, which fades the
	 * action bar in.
	 */
	protected final RecyclerView initBrowseList() {
		// The layout must be in place before any of its views, such as the list below, can be
		// found.
		setContentView(isDarkTheme() ? R.layout.activity_browse_playlist_dark : R.layout.activity_browse_playlist);
		initViews();
		initSlidingPanel();
		setupActionBar(getSupportActionBar());
		final RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview_items);
		list.setLayoutManager(new LinearLayoutManager(this));
		fadeActionBarWith(list);
		return list;
	}

	/**
	 * Fades the action bar in as the list scrolls from its top, fully opaque after 255 px.
	 */
	protected final void fadeActionBarWith(final RecyclerView list) {
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Example: an offset of 100 gives alpha 100, and any offset of 255 or more stays
				// fully opaque; scrolling back to the top brings the offset, and the alpha, back
				// to 0.
				setBackgroundAlpha(Math.min(255, recyclerView.computeVerticalScrollOffset()));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Drawable.Callback actionBarCallback = new Drawable.Callback() {
		
		@Override
		public void unscheduleDrawable(Drawable arg0, Runnable arg1) {
		}
		
		@Override
		public void scheduleDrawable(Drawable arg0, Runnable arg1, long arg2) {
		}
		
		
		public void invalidateDrawable(Drawable who) {
			// Setting the same drawable again makes the action bar redraw with its new alpha.
			BaseBrowseActivity.this.getSupportActionBar().setBackgroundDrawable(who);
		}
	};
	
	private Drawable.Callback statusBarCallback = new Drawable.Callback() {
		@Override
		public void unscheduleDrawable(Drawable arg0, Runnable arg1) {
		}
		
		@Override
		public void scheduleDrawable(Drawable arg0, Runnable arg1, long arg2) {
		}
		
		@Override
		public void invalidateDrawable(Drawable who) {
			if (tintManager == null) {
				tintManager = new SystemBarTintManager(BaseBrowseActivity.this);
			}
			// Re-applies the drawable so the status bar tint redraws, creating the tint manager
			// first if there is none yet.
			tintManager.setStatusBarTintDrawable(who);
		}
	};
}
