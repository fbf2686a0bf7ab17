package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

final class Audio250784$19
  implements Runnable
{
  final Audio250784 this$0;

  Audio250784$19(Audio250784 paramAudio)
  {
    this$0 = paramAudio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
