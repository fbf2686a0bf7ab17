package com.galrimex.via.vallen.kalhonahoo;

final class Audio250781$16 implements HtmlTrackInfoTask.DownloadCallback {
  final Audio250781 this$0;
  
  final AudioItem val$item;
  
  Audio250781$16(Audio250781 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    Audio250781.access$3100(this$0, val$item, metadata);
  }
  
  @Override
  public final void onFailure(String html, int code) {
    switch (code) {
      case -3:
      case -1:
        this$0.lastBadHtml = html;
        return;
    } 
  }
}
