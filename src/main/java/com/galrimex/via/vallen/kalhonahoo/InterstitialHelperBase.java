/*
 * Base for interstitial ad helpers. show stores a follow-up action, and the subclass's getState
 * value, a PlayerState constant, decides when that action runs: before the show, after it, on hide
 * or on dismiss, each followed by AdManager.onInterstitialDone. A failed tryShow also runs the
 * action at once. Separately, a single static receiver watches playback-state broadcasts and,
 * while capturePending is set, records in pausedItem the item carried by the next Paused
 * broadcast.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	boolean enabled = true;

	static AudioItem pausedItem = null;
	static boolean capturePending = false;
	static boolean stateCaptured = false;
	static Context appContext = null;
	private static AudioServiceReceiver stateReceiver = null;
	private Runnable pendingAction = null;

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent != null ? intent.getAction() : null;
			if ( "com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals( action ) ) {
				final String stateString = intent.getStringExtra( "com.galrimex.via.vallen.kalhonahoo.extra.STATE" );
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
				switch ( state ) {
					case Paused:
						// Only the first Paused broadcast after capturePending is set is captured,
						// and clearing the flag stops later pauses from overwriting pausedItem.
						if ( capturePending ) {
							pausedItem = intent.getParcelableExtra( "com.galrimex.via.vallen.kalhonahoo.extra.CURRENT_ITEM" );
							capturePending = false;
						}
						break;

					default:
						break;
				}
			}
		}

	}

	static void registerReceiver( Context context ) {
		// Keeps one receiver registered at a time, so repeat calls do nothing until
		// unregisterReceiver clears the field.
		if ( null == stateReceiver ) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver( stateReceiver, filter );
		}
	}

	static void unregisterReceiver( Context context ) {
		if ( null != stateReceiver ) {
			try {
				context.unregisterReceiver( stateReceiver );
			}
			catch ( IllegalArgumentException e ) {
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so the next registerReceiver call registers a
			// fresh receiver.
			stateReceiver = null;
		}
	}

	/**
	 * Clearing after running makes the stored action fire at most once, whichever hook reaches it
	 * first.
	 */
	private void runPendingAction() {
		if ( null != pendingAction ) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean isAvailable();

	protected abstract int getState();

	protected abstract void load();

	protected abstract boolean isReady( Activity activity );

	protected abstract boolean tryShow( Activity activity );

	protected void onDismissed() {
	}

	protected final void hideIfNeeded() {
		if ( PlayerState.ON_HIDE == getState() || PlayerState.ON_DISMISS == getState() ) {
			runPendingAction();
		}
		AdManager.onInterstitialDone();
	}

	protected final void dismiss() {
		if ( PlayerState.ON_DISMISS == getState() ) {
			runPendingAction();
		}
		AdManager.onInterstitialDone();
	}

	public final boolean show( Activity activity, Runnable action ) {
		pendingAction = action;
		// Example: in BEFORE_SHOW the action runs here, so any later runPendingAction during this
		// show finds it null.
		if ( PlayerState.BEFORE_SHOW == getState() ) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}

		boolean shown = tryShow( activity );
		if ( !shown || ( PlayerState.AFTER_SHOW == getState() ) ) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}

		return shown;
	}
}
