package com.galrimex.via.vallen.kalhonahoo;

/**
 * Quita el diálogo de espera y muestra el diálogo de información de la pista.
 * Los datos de la pista pueden ser null.
 */
final class Audio250777$17 implements TrackInfoListener {

	final Audio250777	owner;
	final AudioItem	val$item;

	Audio250777$17(Audio250777 cls, AudioItem audioItem) {
		owner = cls;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// year empty rather than null.
		owner.removeDialog(3);
		Audio250777.access$5100(owner);
		owner.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Audio250777.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio250777.access$5300(owner);
		// All trackInfo fields are set before dialog 2 is shown.
		owner.showDialog(2);
	}
}
