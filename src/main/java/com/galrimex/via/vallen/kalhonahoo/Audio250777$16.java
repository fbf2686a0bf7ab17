package com.galrimex.via.vallen.kalhonahoo;

/**
 * Recibe los metadatos de la pista, o la cadena de un resultado fallido.
 */
final class Audio250777$16 implements MetadataDownloader.DownloadCallback {
	final Audio250777 owner;
	private final AudioItem item;

	Audio250777$16(Audio250777 cls, AudioItem audioItem) {
		owner = cls;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metaData) {
		// Forwards the metadata together with the item captured at construction.
		Audio250777.access$3100(owner, item, metaData);
	}

	@Override
	public final void onResult(String viewUrl, int resultCode) {
		// Only codes -3 and -1 store viewUrl in lastBadHtml. All other codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastBadHtml = viewUrl;
			break;
		default:
			break;
		}
	}
}
