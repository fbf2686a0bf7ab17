package com.galrimex.via.vallen.kalhonahoo;

final class Audio250780$16
	implements MetadataDownloader.DownloadCallback
{
	final Audio250780 this$0;
	final AudioItem val$item;

	Audio250780$16(Audio250780 audio250780, AudioItem audioitem)
	{
		this$0 = audio250780;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		Audio250780.access$3100(this$0, val$item, trackmetadata);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 store the message in downloadError; all other codes are ignored.
		switch (i)
		{
		case -3:
		case -1:
			this$0.downloadError = s;
			break;
		default:
			break;
		}
	}
}
