/*
 * Hosts the player's main screen. onCreate picks a dark or light layout, registers preference, ad
 * and local color listeners, builds the navigation drawer and sliding now-playing panel, and shows
 * one of two promo dialogs depending on consent. Drawer taps reach onDrawerItemSelected, which
 * maps positions 1 to 12 to panel expansion, fragments, other activities, store pages and share or
 * mail choosers. Theme and accent broadcasts pass through the inner receiver into stored prefs,
 * view recoloring, the visible fragment and a "player.refresh" broadcast. Batch lifecycle calls
 * are forwarded from the lifecycle methods, and back presses close the panel, then the drawer,
 * before leaving through the ad manager.
 */
package us.zalmenix.tubeplayer.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;
import com.batch.android.Offer;

import us.music.activities.BaseActivity;
import us.music.Messages;
import us.music.PromoHelper;
import us.music.RateAppHelper;
import us.music.utils.DialogUtils;
import us.music.utils.FragmentLauncher;
import us.music.utils.Preferences;
import us.music.utils.MarketUtils;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.fragments.AdFragment;
import us.zalmenix.tubeplayer.fragments.LibraryPagerFragment;
import us.zalmenix.tubeplayer.fragments.PersonalizedFragment;
import us.zalmenix.tubeplayer.utils.AdManager;
import us.zalmenix.tubeplayer.utils.ConsentChecker;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/**
 * Implements BatchUnlockListener for the listener set in onStart, and RefreshListener through
 * onMusicRefresh and setRefreshPending.
 */
public class MainActivity extends PlayQueueActivity implements
		BatchUnlockListener, BaseActivity.RefreshListener {

	/**
	 * Created in onCreate and unregistered in onDestroy; the same instance must be kept so
	 * LocalBroadcastManager can unregister it.
	 */
	private MainActivity.ThemeColorReceiver colorReceiver;

	@Override
	public final int getLauncherIconRes() {
		return R.drawable.ic_launcher_music_player;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is chosen before any view lookups below, so later findViewById calls resolve
		// against whichever layout isDarkTheme selected.
		if (isDarkTheme()) {
			setContentView(R.layout.activity_main_dark);
		} else {
			setContentView(R.layout.activity_main);
		}

		
		// Passing this compiles only because the activity is an OnSharedPreferenceChangeListener
		// through its superclass chain.
		Preferences.getInstance(this).getPreferences().registerOnSharedPreferenceChangeListener(this);
		AdManager.getInstance().attach(this);


		initServices();
		// applyStartPage runs only on a fresh launch, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			Preferences.getInstance(this).applyStartPage();
		}
		// AdFragment is launched on every creation, recreation included; drawer position 2
		// launches the same fragment.
		FragmentLauncher.launchFragment(this, new AdFragment());
		setDummyView(findViewById(R.id.dummy));

		initSlidingPanel();
		// Twelve icons are passed alongside the R.array.drawer_array labels; onDrawerItemSelected
		// handles positions 1 through 12.
		setupNavigationDrawer(new int[]{

				R.drawable.ic_headset_white_24dp,

				R.drawable.ic_drawer_library,

				R.drawable.ic_audiotrack_white_24dp,

				R.drawable.ic_lock_white_24dp,

				R.drawable.ic_settings_light,

				R.drawable.equalizer_light,

				R.drawable.ic_headset_white_24dp,

				R.drawable.ic_timer_white,

				R.drawable.ic_share_white,

				R.drawable.ic_menu_star,

				R.drawable.ic_feedback_white_24dp,

				R.drawable.ic_menu_help
		}, getResources().getStringArray(R.array.drawer_array));
		initViews();
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		// A missing "notify" extra reads as false.
		boolean showPanel = getIntent().getBooleanExtra("notify",
				false);
		expandPanelIfPlaying(showPanel);

		new EqualizerPresetTask().execute();

		colorReceiver = new ThemeColorReceiver();
		// One receiver serves both actions; onReceive tells them apart by the action string.
		IntentFilter colorFilter = new IntentFilter("theme_color_changed");
		colorFilter.addAction("accent_color_changed");
		LocalBroadcastManager.getInstance(this).registerReceiver(colorReceiver, colorFilter);

		boolean hasConsent = ConsentChecker.hasConsent(this);
		String message = "Download our New App Locker App,Makes Locking Apps and Hiding Files a Simple and Beautiful Experience";

		// With consent the rate variant of the promo dialog is shown, otherwise the plain one;
		// both use the same message.
		if (hasConsent) {
			PromoHelper.showPromoDialogWithRate(this, message, new DialogUtils.ButtonCallback() {
				@Override
				public void onButtonClick(DialogAction buttonType) {
					// Neither button triggers any further action
					switch (buttonType) {
						case NEGATIVE:

						case NEUTRAL:


					}
				}
			});
		} else {
			PromoHelper.showPromoDialog(this, message, new DialogUtils.ButtonCallback() {
				@Override
				public void onButtonClick(DialogAction buttonType) {
					// Neither button triggers any further action
					switch (buttonType) {

						case NEGATIVE:

						case NEUTRAL:
							break;
					}


				}
			});
		}

	}

	@Override
	public final void onMusicRefresh() {
		// The refresh broadcast is sent before ensurePlayback, the same call onResume makes.
		sendBroadcast(new Intent("MusicService.REFRESH"));
		ensurePlayback();
	}

	@Override
	public final void setRefreshPending() {
		// Sets the refreshPending field inherited from a superclass.
		refreshPending = true;
	}

	/**
	 * Non-static, so it can call the activity's methods and read MainActivity.this directly.
	 */
	private final class ThemeColorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("theme_color_changed".equals(action)) {
				// A missing "color" extra yields Color.RED, so a broadcast without the extra still
				// recolors, to red.
				int newColor = intent.getIntExtra("color",
						Color.RED);

				// onThemeColorChanged applies the new theme color here; see its body below.
				onThemeColorChanged(newColor);

				// Only the fragment now in R.id.container is updated: a LibraryPagerFragment
				// retints its tabs, a PersonalizedFragment refreshes its tints, and any other
				// fragment is left alone.
				Fragment currentFragment =
						getSupportFragmentManager().findFragmentById(R.id.container);

				if (currentFragment != null) {
					if (currentFragment instanceof LibraryPagerFragment) {
						((LibraryPagerFragment) currentFragment).updateTabColors();
					} else if (currentFragment instanceof PersonalizedFragment) {
						((PersonalizedFragment) currentFragment).refreshTints();
					}
				}
			} else if ("accent_color_changed".equals(action)) {
				int newColor = intent.getIntExtra("color",
						Color.RED);

				refreshColors();

				// Both stored values are read back from Preferences rather than from the intent;
				// newColor is used only for the artwork filter and the tab indicator.
				MusicUtils.setIntPref("accent_color",
						Preferences.getInstance(MainActivity.this).getAccentColor());
				MusicUtils.setIntPref("accent_color_position",
						Preferences.getInstance(MainActivity.this).getAccentPosition());
				ArtworkManager.getInstance(MainActivity.this).setFilterColor(newColor);
				// Sent after the prefs are written, so receivers of "player.refresh" read the new
				// accent.
				sendBroadcast(new Intent("player.refresh"));

				Fragment currentFragment =
						getSupportFragmentManager().findFragmentById(R.id.container);

				if (currentFragment != null) {
					if (currentFragment instanceof LibraryPagerFragment) {
						((LibraryPagerFragment) currentFragment).setTabIndicatorColor(newColor);
					} else if (currentFragment instanceof PersonalizedFragment) {
						((PersonalizedFragment) currentFragment).refreshTints();
					}
				}
			}
		}
	}

	@Override
	public void onRedeemAutomaticOffer(Offer offer) {

	}

	@Override
	public void onStart() {
		super.onStart();

		// The unlock listener is registered before Batch.onStart, so it is in place once Batch
		// starts for this activity.
		Batch.Unlock.setUnlockListener(this);

		Batch.onStart(this);
	}


	@Override
	protected void onStop() {
		// Batch is stopped before the superclass runs, the reverse of the order in onStart.
		Batch.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Batch.onDestroy(this);

		AdManager.getInstance().destroy();
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(colorReceiver);
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Batch.onNewIntent(this, intent);
		super.onNewIntent(intent);

		boolean showPanel = getIntent().getBooleanExtra("notify",
				false);
		expandPanelIfPlaying(showPanel);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);

	}

	@Override
	public final void onDrawerItemSelected(int position) {
		switch (position) {
			case 1:
				// With an empty queue a long toast is shown instead; with a queued song, a hidden
				// panel is first shown and then expanded, and an already expanded panel is left as
				// is.
				if (MusicUtils.getQueueSize() > 0) {
					if (slidingPanel != null && !slidingPanel.isPanelExpanded()) {
						if (slidingPanel.isPanelHidden()) {
							showPanel();
						}
						slidingPanel.expandPanel();
					}
				} else {
					ToastUtils.show(this, R.string.nothing_is_playing_or_queued_play_songs_to_see_this, Toast.LENGTH_LONG);
				}
				break;

			case 2:
				FragmentLauncher.launchFragment(this, new AdFragment());

				break;

			case 3:
				FragmentLauncher.launchFragment(this, new PersonalizedFragment());

				break;


			case 4:

				PackageManager pm = this.getPackageManager();

				try {
					// getPackageInfo throws NameNotFoundException when the package is not
					// installed, which sends the user to its store page instead.
					pm.getPackageInfo("com.tools.applock", PackageManager.GET_ACTIVITIES);
					Intent appLockIntent = getPackageManager().getLaunchIntentForPackage("com.tools.applock");
					try {
						// A null launch intent falls back to an implicit intent whose action is
						// the package name; if nothing handles it, ActivityNotFoundException ends
						// in a short error toast.
						if (appLockIntent != null) {
							startActivity(appLockIntent);
						} else {
							startActivity(new Intent("com.tools.applock"));

						}

					} catch (ActivityNotFoundException ex) {
						Toast.makeText(this, Messages.Errors.appNotFound, Toast.LENGTH_SHORT).show();
					}
				} catch (PackageManager.NameNotFoundException ex) {

					MarketUtils.openAppPage(this, "com.tools.applock");

				}


				break;
			case 5:
				IntentUtils.launch(this, new Intent(this, SettingsActivity.class), R.string.no_app_found);

				break;
			case 6:
				IntentUtils.launch(this,
						new Intent(this, EqualizerActivity.class), R.string.no_app_found);

				break;
			case 7:
				// Pro users only get a toast; others are sent to the store entry for the package
				// named by R.string.pro_package_name.
				if (Preferences.getInstance(this).isProVersion()) {
					Toast.makeText(this, R.string.appturbo_popup, Toast.LENGTH_LONG)
							.show();


				} else {
					Intent proIntent = new Intent(Intent.ACTION_VIEW);
					proIntent.setData(Uri.parse("market://details?id="
							+ getString(R.string.pro_package_name)));
					IntentUtils.launch(this, proIntent, R.string.no_app_found);
				}


				break;
			case 8:

				showSleepTimerDialog();


				break;
			case 9:
				// The share text is the fixed lead-in, the app label, then the web store link and
				// the market link for this package joined by " or Google play link:".
				String appPack = getPackageName();
				String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
				String Play ="https://play.google.com/store/apps/details?id=";
				String marketLink = "market://details?id=";
				String msg = "Recommend you download this app named " + appName + " from link:";
				String storSend = Play+appPack;
				String googleSend = marketLink + appPack;
				String downLink = storSend + " or Google play link:" + googleSend;
				msg = msg + downLink;


				Intent i=new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, msg);
				IntentUtils.launch(this,
				Intent.createChooser(i, getResources().getString(R.string.share_via)), R.string.no_app_found);
				break;

			case 10:

				RateAppHelper.sendFeedback(this, getString(R.string.dev_email));

				break;
			case 11:
				// Mail intent prefilled with the developer address and a subject, shown through a
				// chooser.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				String[] addresses = {getString(R.string.dev_email)};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback for");

				emailIntent.setType("text/html");
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(emailIntent, "Send mail"));

				break;

			case 12:
				// Opens ExcludedPathActivity with "type" set to 2; as the last case it needs no
				// break.
				Intent blacklistIntent = new Intent(this, ExcludedPathActivity.class);
				blacklistIntent.putExtra("type", 2);
				IntentUtils.launch(this, blacklistIntent, R.string.no_app_found);


		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies a theme color. Settings are saved before "player.refresh"
	 * goes out, so receivers read the new values.
	 */
	public final void onThemeColorChanged(int newColor) {
		// The mini player is recolored and both theme prefs are written before the views take
		// newColor.
		applyMiniPlayerColors();

		MusicUtils.setIntPref("theme_color_new",
				Preferences.getInstance(this).getThemeColor());

		MusicUtils.setIntPref("theme_color_position",
				Preferences.getInstance(this).getThemePosition());
		applyThemeColor(newColor);
		refreshToolbar();
		refreshNavigationDrawer();
		updateColorViews(newColor);

		sendBroadcast(new Intent("player.refresh"));
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {
		// Every resume, first start included, calls ensurePlayback.
		super.onResume();

		ensurePlayback();
	}

	@Override
	public void onBackPressed() {
		// Back first collapses an expanded or anchored panel, then closes an open drawer; each of
		// these consumes the press without leaving.
		if (slidingPanel != null && (slidingPanel.isPanelExpanded() || slidingPanel.isPanelAnchored())) {
			slidingPanel.collapsePanel();
			return;
		}

		if (isDrawerOpen()) {
			closeDrawer();
			return;
		}
		// With an ad loaded, the ad manager is destroyed and the activity finishes; otherwise an
		// interstitial is tried, and the activity finishes here only when showInterstitialAd
		// returns false.
		if (AdManager.getInstance().isAdLoaded()) {
			AdManager.getInstance().destroy();
			finish();
		} else {
			if (!AdManager.getInstance().showInterstitialAd(MainActivity.this)) {

				finish();
			}

		}
	}
}
