/*
 * Turns a stream url into its status page url and fetches that page on the background thread, with
 * 10-second connect and read timeouts and a cap of about MAX_CHARS characters. It then parses the
 * page's single comma-separated line into a TrackMetadata. Any failure sets errorMessage and
 * returns null.
 */
package com.galrimex.via.vallen.kalhonahoo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 status page, 7.html at the stream's scheme,
 * host and port. The page body is one line: current listeners, status, peak listeners, maximum
 * listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 * A page that is not such a line gives TrackMetadata.empty(); a failed fetch gives null.
 */
public class HtmlTrackInfoTask extends TrackInfoLoader<String> {
	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_CHARS = 4096;

	public HtmlTrackInfoTask(TrackInfoLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(urls[0]);
			// A url whose path already ends in 7.html is used as it is; otherwise the path and
			// query are replaced by /7.html. The scheme, host and port stay the same, and when the
			// url names no port getPort() gives -1, which makes the URL constructor use the
			// scheme's default.
			URL statusUrl = streamUrl.getPath().endsWith("7.html") ? streamUrl
					: new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast v1 serves 7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorMessage = connection.getResponseCode() + " " + connection.getResponseMessage();
				return null;
			}
			// A cancel that happens during the connect skips reading the body.
			if (isCancelled()) {
				return null;
			}

			StringBuilder page = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[1024];
				int count;
				// The length is tested before each read, so the page can exceed MAX_CHARS by up to
				// one buffer, at most 4096 + 1023 characters.
				while (page.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
					page.append(buffer, 0, count);
				}
			} finally {
				reader.close();
			}
			return parse(page.toString());
		} catch (IOException | ClassCastException e) {
			// The cast fails for a URL that is not http or https.
			errorMessage = e.getMessage();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static TrackMetadata parse(String page) {
		// Tags are stripped, and the limit of 7 keeps any commas in the title inside the last
		// field. Example: "<body>12,1,40,500,9,128,Band, Live Set</body>" gives six numbers and
		// the title "Band, Live Set". Fewer fields, or a non-number among the first six, yields
		// the empty metadata.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			return TrackMetadata.empty();
		}
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}
}
