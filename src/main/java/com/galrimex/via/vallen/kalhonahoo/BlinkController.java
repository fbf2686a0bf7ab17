/*
 * Repeats a caller's Runnable every 500 ms on the main looper. loop runs the tick and posts itself
 * again, and start and stop add or remove that single callback.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped. The screens toggle the current time
 * label with it while playback is paused.
 */
public final class BlinkController {
	private static final long PERIOD_MS = 500;

	/**
	 * The handler is bound to the main looper, so the tick runs on the main thread whichever
	 * thread calls start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking after one period. Repeated starts do not stack up several loops. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, PERIOD_MS);
	}

	/** Stops ticking; the label is left in whatever phase the last tick set. */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
