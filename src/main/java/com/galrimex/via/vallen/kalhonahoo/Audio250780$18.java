package com.galrimex.via.vallen.kalhonahoo;

final class Audio250780$18
	implements Runnable
{
	final Audio250780 this$0;
	final AudioItem val$item;

	Audio250780$18(Audio250780 audio250780, AudioItem audioitem)
	{
		this$0 = audio250780;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as when info arrives, but all metadata is blank; only the title and path
		// come from the item.
		this$0.removeDialog(3);
		Audio250780.access$5100(this$0);
		Audio250780.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audio250780.access$4900(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
