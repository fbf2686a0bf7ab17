package com.galrimex.via.vallen.kalhonahoo;

/**
 * Shows track info from the item alone, with no lookup, so artist, album and year stay empty.
 */
final class Audio250782$18 implements Runnable {

	final Audio250782 audio;

	final AudioItem item;
	
	
    Audio250782$18(Audio250782 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the track info lookup dialog.
		audio.removeDialog(3);

		// Set to default null values PRIOR to initializing
		// them from the item.
		Audio250782.clearTrackInfo(audio);
		// Here the display is updated with the cleared values, before the fields are filled and
		// before showingTrackInfo is set.
		Audio250782.updateTrackInfoDisplay(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Refresh the track info fields before calling showDialog().
		Audio250782.refreshTrackInfoFields(audio);

		// Flag that track info is being shown.
		audio.showingTrackInfo = true;
	
		// Show dialog containing track information.
		audio.showDialog(2);
	}
	
}
