package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

final class TrackInfoErrorRunnable
 implements Runnable {
	final Audio250787 owner;

	TrackInfoErrorRunnable(Audio250787 audio) {
		owner = audio;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		// On failure dialog 3 is removed and a long toast is shown instead of dialog 2.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
