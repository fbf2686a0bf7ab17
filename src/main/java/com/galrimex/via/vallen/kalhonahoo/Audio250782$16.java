package com.galrimex.via.vallen.kalhonahoo;

/**
 * Receives results of an HtmlTrackInfoTask for one item.
 */
final class Audio250782$16 implements com.galrimex.via.vallen.kalhonahoo.HtmlTrackInfoTask.DownloadCallback {

	final Audio250782 audio;
	
	final AudioItem item;
	
	
    Audio250782$16(Audio250782 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata metadata) {
		Audio250782.displayTrackMetadata(audio, item, metadata);
	}

	@Override
	public final void onHtmlDownloaded(String buffer, int status) {
		// Only statuses -3 and -1 keep the HTML in lastBadHtml; other statuses leave it unchanged.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = buffer;
			break;
		default:
			break;
		}
	}
    
}
