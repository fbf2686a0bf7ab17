/*
 * Reads only the first argument. Any RuntimeException while the source is set or read becomes a
 * null result with the exception's message, which onPostExecute passes to onTrackInfoError.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file (http or https) or of a local file path. */
public class UrlTrackInfoTask extends TrackInfoLoader<String> {

	public UrlTrackInfoTask(TrackInfoLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// The map overload is for http(s) sources and carries request headers. An empty
				// map sends none.
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			release(retriever);
			errorMessage = e.getMessage();
			return null;
		}
	}
}
