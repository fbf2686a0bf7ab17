package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure with a long toast. No track fields are changed.
 */
final class Audio250779$19 implements Runnable {

	final Audio250779	owner;

	Audio250779$19(Audio250779 cls) {
		owner = cls;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
