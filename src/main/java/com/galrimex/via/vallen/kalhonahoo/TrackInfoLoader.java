/*
 * Subclasses do the fetch in doInBackground, filling the protected tag fields and returning a
 * TrackMetadata or null. The final main-thread callbacks turn that into Listener calls. The fields
 * are written on the worker thread and read in onPostExecute, which AsyncTask runs after
 * doInBackground returns. The Listener's defaults send onResponse and onTrackInfoError on to
 * onMetadataRetrieved, so a caller that wants only the stream status overrides that one method.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info of one track in the background and hands it to a Listener on the main thread:
 * the tags and stream status, or the failure, always followed by onLoadFinished.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackMetadata> {

	/** Receives a loader's result. Each caller overrides only what it uses. */
	public abstract static class Listener {

		/** The stream status; TrackMetadata.empty() when the track has none. */
		public void onMetadataRetrieved(TrackMetadata metadata) {
		}

		/** The tags read from the track (null when it has none) and the stream status. */
		public void onResponse(String title, String album, String artist, String year, TrackMetadata metadata) {
			// Overriding onResponse without calling super drops this forwarding.
			onMetadataRetrieved(metadata);
		}

		/** The fetch failed; message may be null. By default the track shows without its info. */
		public void onTrackInfoError(String message) {
			onMetadataRetrieved(TrackMetadata.empty());
		}

		public void onTrackInfoCancelled() {
		}

		/** Called last, after the result, the failure or the cancel. */
		public void onLoadFinished(boolean cancelled) {
		}
	}

	private final Listener listener;

	// Set in doInBackground by the subclasses.
	protected String title;
	protected String album;
	protected String artist;
	protected String year;
	protected String errorMessage;

	protected TrackInfoLoader(Listener listener) {
		this.listener = listener;
	}

	/** A null result is a failure, reported with errorMessage. */
	@Override
	protected final void onPostExecute(TrackMetadata result) {
		if (result != null) {
			listener.onResponse(title, album, artist, year, result);
		} else {
			listener.onTrackInfoError(errorMessage);
		}
		listener.onLoadFinished(false);
	}

	@Override
	protected final void onCancelled() {
		listener.onTrackInfoCancelled();
		listener.onLoadFinished(true);
	}

	/**
	 * Reads the tags from a retriever whose data source is set, and releases it. A track has no
	 * stream status, so the result is TrackMetadata.empty().
	 */
	protected final TrackMetadata readTags(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// The retriever is released here, so subclasses that call readTags must not release it
		// again. A tag the file lacks leaves its field null.
		release(retriever);
		return TrackMetadata.empty();
	}

	/**
	 * Lets callers release in one call without their own try, whatever the retriever's release
	 * declares.
	 */
	protected static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to read from it.
		}
	}
}
