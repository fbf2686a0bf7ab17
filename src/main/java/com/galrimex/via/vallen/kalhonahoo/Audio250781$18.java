package com.galrimex.via.vallen.kalhonahoo;

final class Audio250781$18 implements Runnable {
  final Audio250781 this$0;
  
  final AudioItem val$item;
  
  Audio250781$18(Audio250781 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  /**
   * Same dialog setup as the TrackInfoListener path, but with no lookup data, so only the title
   * and description are filled.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio250781.access$5100(this$0);
    Audio250781.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio250781.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
