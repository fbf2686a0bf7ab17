package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

final class Audio250780$19
	implements Runnable
{
	final Audio250780 this$0;

	Audio250780$19(Audio250780 audio250780)
	{
		this$0 = audio250780;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
