/*
 * Checks which link Market209070.runIntent opens for the app's store page: the store-scheme link
 * when an app resolves it, otherwise the browser link, and a toast when neither resolves.
 * checkActivities(true) makes an unresolvable activity start fail, so the resolve entries added by
 * installAppFor decide the outcome.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market209070Test {
	private static final String STORE = "market://details?id=com.galrimex.via.vallen.kalhonahoo";
	// Market209070 builds the browser link with http, not https.
	private static final String BROWSER = "http://play.google.com/store/apps/details?id=com.galrimex.via.vallen.kalhonahoo";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void onlyLinksThatAnAppTakesOpen() {
		shadowOf(app).checkActivities(true);
	}

	private void installAppFor(String link) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "viewer.View";
		// Registers a resolver only for a VIEW intent on exactly this URI.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}

	private String openedLink() {
		new Market209070().runIntent(app);
		// The activity start is taken from the shadow's queue; it must be a VIEW whose data is the
		// chosen link.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void opensTheStoreApp() {
		installAppFor(STORE);
		installAppFor(BROWSER);
		// When both links resolve, the store link wins.
		assertEquals(STORE, openedLink());
	}

	@Test
	public void opensTheBrowserWhenNoStoreAppTakesTheLink() {
		installAppFor(BROWSER);
		assertEquals(BROWSER, openedLink());
	}

	@Test
	public void showsAToastWhenNothingTakesEitherLink() {
		new Market209070().runIntent(app);
		// With no resolvers at all, the string resource's text appears as the latest toast.
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
