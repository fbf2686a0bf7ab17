package com.galrimex.via.vallen.kalhonahoo;

final class TrackInfoCallback
 implements OnTrackInfoListener {
	final Audio250787 owner;
	final AudioItem item;

	TrackInfoCallback(Audio250787 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio250787.access$5100(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo blanks artist, album and year, so values from an earlier track are
			// not shown.
			owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio250787.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio250787.access$5300(owner);
		owner.showDialog(2);
    }
}
