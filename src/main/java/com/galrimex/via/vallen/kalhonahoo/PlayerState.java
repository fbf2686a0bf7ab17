/*
 * Plain int constants from 0 to 3 in a class that cannot be instantiated.
 */
package com.galrimex.via.vallen.kalhonahoo;

/**
 * When the action waiting on an interstitial runs: before the ad is tried, right after it is
 * tried, when it is hidden, or when it is dismissed.
 */
public final class PlayerState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_HIDE = 2;
	public static final int ON_DISMISS = 3;

	private PlayerState() {
	}
}
