package com.galrimex.via.vallen.kalhonahoo;

final class TrackInfoRunnable
 implements Runnable {
	final Audio250787 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio250787 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio250787.access$5100(owner);
		Audio250787.access$5300(owner);
		// Only the title and description come from the item. Every other field is blanked before
		// dialog 2 is shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		Audio250787.access$4900(owner);
		owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
