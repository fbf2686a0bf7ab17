package com.galrimex.via.vallen.kalhonahoo;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * cleared.
 */
final class Audio250779$18 implements Runnable {

	final Audio250779	owner;
	final AudioItem	val$item;

	Audio250779$18(Audio250779 cls, AudioItem audioItem) {
		owner = cls;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio250779.access$5100(owner);
		Audio250779.access$5300(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Audio250779.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
