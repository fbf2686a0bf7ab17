/*
 * Reads the player type, stored by its enum name, from the default shared preferences, and always
 * returns some PlayerType.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type kept under "player_type" in the default preferences, or STREAM when it is
	 * unset or names no type.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		} catch (NullPointerException e) {
			return PlayerType.STREAM;
		}
	}
}
