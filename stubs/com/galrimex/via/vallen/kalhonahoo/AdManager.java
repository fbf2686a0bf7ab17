// Stand-in for an ad service: the project has no ad SDK, so no ad is ever loaded or shown. Loading
// hides the ad container; refreshing and the end of an interstitial change nothing else.
package com.galrimex.via.vallen.kalhonahoo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private static boolean interstitialShowing = false;

	private AdManager() {
	}

	/** Hides the banner container (it may be null), since there is no ad to put in it. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** Nothing to refresh while no banner is loaded. */
	public static void refresh() {
	}

	/** Ends an interstitial cycle; calling it again does nothing more. */
	public static void onInterstitialDone() {
		interstitialShowing = false;
	}
}
