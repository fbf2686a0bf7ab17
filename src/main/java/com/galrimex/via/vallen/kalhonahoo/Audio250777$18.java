package com.galrimex.via.vallen.kalhonahoo;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * cleared.
 */
final class Audio250777$18 implements Runnable {

	final Audio250777	owner;
	final AudioItem	val$item;

	Audio250777$18(Audio250777 cls, AudioItem audioItem) {
		owner = cls;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio250777.access$5100(owner);
		Audio250777.access$5300(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Audio250777.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
