/*
 * Background task that points a MediaMetadataRetriever at a bundled track's slice of its file and
 * hands the retriever to readTags for the track's metadata.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. The task closes the descriptor it is given. */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are passed because the descriptor may cover a larger file than the
			// track.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			release(retriever);
			errorMessage = e.getMessage();
			return null;
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				// The tags are read already.
			}
		}
	}
}
