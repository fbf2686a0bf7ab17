package com.galrimex.via.vallen.kalhonahoo;

import android.widget.Toast;

final class Audio250781$19 implements Runnable {
  final Audio250781 this$0;
  
  Audio250781$19(Audio250781 audio) {
    this$0 = audio;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
