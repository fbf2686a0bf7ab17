package com.galrimex.via.vallen.kalhonahoo;

final class Audio250784$18
  implements Runnable
{
  final Audio250784 this$0;
  final AudioItem item;

  Audio250784$18(Audio250784 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    item = paramAudioItem;
  }

  /**
   * This is the fallback for when no track info is fetched. It shows only the item's title and
   * description.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio250784.resetTrackInfo(this$0);
    // Here the dialog is prepared before the fields are assigned, which is the reverse of the
    // order in Audio250784$17.
    Audio250784.prepareTrackInfoDialog(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio250784.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
