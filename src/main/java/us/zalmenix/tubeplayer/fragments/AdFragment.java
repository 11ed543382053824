package us.zalmenix.tubeplayer.fragments;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import com.crash.report.ErrorLogger;

import us.zalmenix.tubeplayer.R;
import us.music.utils.Preferences;

/**
 * Loads a banner unless the user is premium and forwards lifecycle events to the AdView.
 */
public final class AdFragment extends LibraryPagerFragment {
	private AdView adView;

	@Override
	protected final void initViews() {
		super.initViews();
		adView = (AdView) rootView.findViewById(R.id.ad);

		if (!Preferences.getInstance(activity).isProVersion()) {
			// Any ad failure is logged so it cannot break view setup.
			try {
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			} catch (Throwable e) {ErrorLogger.logException(e);}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Null if initViews never ran.
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
