package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Audio250782$19 implements Runnable {

	final Audio250782 audio;
	
	
    Audio250782$19(Audio250782 audio) {
		super();
		
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismiss the track info lookup dialog.
		audio.removeDialog(3);

		// Notify user that track information is not available.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
