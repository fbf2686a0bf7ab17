package com.galrimex.via.vallen.kalhonahoo;

final class Audio250781$17 implements TrackInfoListener {
  final Audio250781 this$0;
  
  final AudioItem val$item;
  
  Audio250781$17(Audio250781 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio250781.access$5100(this$0);
    this$0.trackInfoTitle = val$item.title;
    // Without info, these fields are cleared to "" so the dialog does not show the previous
    // track's values.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    // Always cleared, because this path gets no shoutcast data.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio250781.access$4900(this$0);
    this$0.showingTrackInfo = true;
    Audio250781.access$5300(this$0);
    this$0.showDialog(2);
  }
}
