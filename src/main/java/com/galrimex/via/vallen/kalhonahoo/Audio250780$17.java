package com.galrimex.via.vallen.kalhonahoo;

final class Audio250780$17
	implements TrackInfoListener
{
	final Audio250780 this$0;
	final AudioItem val$item;

	Audio250780$17(Audio250780 audio250780, AudioItem audioitem)
	{
		this$0 = audio250780;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 opens.
		this$0.removeDialog(3);
		Audio250780.access$5100(this$0);
		this$0.trackTitle = val$item.title;
		// With no info, fields are blanked so values from an earlier track don't show. The comment
		// is always cleared.
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audio250780.access$4900(this$0);
		this$0.trackInfoShown = true;
		Audio250780.access$5300(this$0);
		this$0.showDialog(2);
	}
}
