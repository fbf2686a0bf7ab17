package com.galrimex.via.vallen.kalhonahoo;

final class Audio250793$17
  implements OnTrackInfoListener
{
  final Audio250793 outer;
  final AudioItem item;

  Audio250793$17(Audio250793 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with artist, album and year blank.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.updateTrackInfoView();
    outer.showDialog(2);
  }
}
