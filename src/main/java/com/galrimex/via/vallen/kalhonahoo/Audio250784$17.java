package com.galrimex.via.vallen.kalhonahoo;

final class Audio250784$17
  implements TrackInfoListener
{
  final Audio250784 this$0;
  final AudioItem item;

  Audio250784$17(Audio250784 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the fetched details.
    this$0.removeDialog(3);
    // The fields are reset first so that values from an earlier track cannot carry over.
    Audio250784.resetTrackInfo(this$0);
    this$0.trackInfoTitle = item.title;
    // A null result still shows the dialog, with the title and description taken from the item and
    // the other fields blank.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    // The views are updated before the dialog is prepared and shown, so the dialog shows these
    // values.
    Audio250784.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Audio250784.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
