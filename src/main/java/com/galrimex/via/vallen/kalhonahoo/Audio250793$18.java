package com.galrimex.via.vallen.kalhonahoo;

final class Audio250793$18
  implements Runnable
{
  final Audio250793 outer;
  final AudioItem item;

  Audio250793$18(Audio250793 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description. All other fields are blank.
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.updateTrackInfoView();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
