/*
 * Checks how InterstitialHelperBase orders the ad and the waiting action, using a subclass that
 * records both. The state decides whether the action runs before tryShow, after it, or waits for
 * hideIfNeeded or dismiss, and a show that fails runs the action straight after the ad. A separate
 * test drives the static pause receiver with STATE_CHANGED broadcasts and reads the item it
 * captured.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

	/** An interstitial whose timing and outcome the test sets, recording when the ad and the action run. */
	private static final class Interstitial extends InterstitialHelperBase {
		final List<String> events = new ArrayList<>();
		private final int state;
		private final boolean shows;

		Interstitial(int state, boolean shows) {
			this.state = state;
			this.shows = shows;
		}

		/**
		 * Every hook reports available and ready, so show always reaches tryShow; load does
		 * nothing.
		 */
		@Override protected boolean isAvailable() { return true; }
		@Override protected int getState() { return state; }
		@Override protected void load() { }
		@Override protected boolean isReady(Activity activity) { return true; }
		@Override protected boolean tryShow(Activity activity) { events.add("ad"); return shows; }

		Interstitial show() {
			// Passes a null activity, which the hooks here never use.
			show(null, () -> events.add("action"));
			return this;
		}
	}

	@Test
	public void showRunsTheActionBeforeOrAfterTheAdByState() {
		assertEquals(Arrays.asList("action", "ad"), new Interstitial(PlayerState.BEFORE_SHOW, true).show().events);
		assertEquals(Arrays.asList("ad", "action"), new Interstitial(PlayerState.AFTER_SHOW, true).show().events);
		// With ON_HIDE and a failed show, the action does not wait; it runs right after the ad.
		assertEquals(Arrays.asList("ad", "action"), new Interstitial(PlayerState.ON_HIDE, false).show().events);
	}

	@Test
	public void hideAndDismissRunTheActionLeftWaiting() {
		Interstitial onHide = new Interstitial(PlayerState.ON_HIDE, true).show();
		assertEquals(Arrays.asList("ad"), onHide.events);
		onHide.hideIfNeeded();
		assertEquals(Arrays.asList("ad", "action"), onHide.events);

		Interstitial onDismiss = new Interstitial(PlayerState.ON_DISMISS, true).show();
		onDismiss.hideIfNeeded();
		onDismiss.dismiss();
		// The action has run exactly once, after both hideIfNeeded and dismiss.
		assertEquals(Arrays.asList("ad", "action"), onDismiss.events);
	}

	private static void broadcastState(Application app, String state, AudioItem item) {
		app.sendBroadcast(new Intent("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED")
				.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE", state)
				.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.CURRENT_ITEM", item));
		// Idling delivers the broadcast to the receiver before the next one is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverKeepsTheItemOfTheFirstPauseAfterCaptureIsSet() {
		Application app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.registerReceiver(app);
		// capturePending is static; setting it arms the receiver for the next pause.
		InterstitialHelperBase.capturePending = true;
		// A Playing state comes first and is not kept; of the two pauses, only the first one's
		// item is kept.
		broadcastState(app, "Playing", new AudioItem("http://localhost/playing", "Playing", "", AudioItem.TrackType.REMOTE_FILE));
		broadcastState(app, "Paused", new AudioItem("http://localhost/first", "First", "", AudioItem.TrackType.REMOTE_FILE));
		broadcastState(app, "Paused", new AudioItem("http://localhost/second", "Second", "", AudioItem.TrackType.REMOTE_FILE));
		// Unregistering stops the static receiver from outliving the test.
		InterstitialHelperBase.unregisterReceiver(app);

		assertEquals("http://localhost/first", InterstitialHelperBase.pausedItem.uri);
	}
}
