package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

final class Audio250793$19
  implements Runnable
{
  final Audio250793 outer;

  Audio250793$19(Audio250793 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
