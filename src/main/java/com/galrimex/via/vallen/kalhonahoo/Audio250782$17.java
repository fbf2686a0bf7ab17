package com.galrimex.via.vallen.kalhonahoo;

/**
 * Fills the track info fields from a lookup result and shows dialog 2.
 */
final class Audio250782$17 implements com.galrimex.via.vallen.kalhonahoo.TrackInfoListener  {

	final Audio250782 audio;

	final AudioItem item;
	
	
    Audio250782$17(Audio250782 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo lastTrackInfo) {
		// Dismiss the track info lookup dialog.
		audio.removeDialog(3);
		
		// Set to default null values PRIOR to initializing
		// them from the retrieved TrackInfo.
		Audio250782.clearTrackInfo(audio);
		// Title and description always come from the item; only artist, album and year come from
		// the lookup.
		audio.trackInfoTitle = item.title;
		if (lastTrackInfo!=null) {
			audio.trackInfoArtist = lastTrackInfo.artist;
			audio.trackInfoAlbum = lastTrackInfo.album;
			audio.trackInfoYear = lastTrackInfo.year;
		}
		else {
			// A null result still shows the dialog, with empty artist, album and year.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Refresh the track info fields before calling showDialog().
		Audio250782.refreshTrackInfoFields(audio);
		
		// Flag that track info is being shown.
		audio.showingTrackInfo = true;
		// This runs after showingTrackInfo is set to true.
		Audio250782.updateTrackInfoDisplay(audio);

		// Show dialog containing track information.
		audio.showDialog(2);
	}
	
}
