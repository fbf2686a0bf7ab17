package com.galrimex.via.vallen.kalhonahoo;

final class Audio250793$16
  implements MetadataFetchTask.ErrorListener
{
  final Audio250793 outer;
  final AudioItem item;

  Audio250793$16(Audio250793 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo2 trackInfo2)
  {
    outer.showTrackInfo(item, trackInfo2);
  }
  
  @Override
  public final void onError(String html, int errorType)
  {
    // Only error types -1 and -3 keep the page in lastBadHtml. All other types are dropped.
    switch (errorType)
    {
    default: 
      return;
    case -1: 
    case -3: 
      outer.lastBadHtml = html;
      return;
    }
  }
}
