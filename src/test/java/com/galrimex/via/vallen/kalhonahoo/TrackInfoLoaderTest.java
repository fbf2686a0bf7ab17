/*
 * Runs HtmlTrackInfoTask against real local HTTP servers and checks both the order of listener
 * callbacks, recorded in calls, and the metadata delivered. fetchStatus waits for the background
 * fetch and then idles the main looper, so the callbacks posted there have run before any
 * assertion. Each test starts with an empty list, since JUnit builds a new instance per test.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
	private final List<String> calls = new ArrayList<>();
	private TrackMetadata metadata;

	private final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
		@Override public void onMetadataRetrieved(TrackMetadata result) { metadata = result; calls.add("metadata"); }
		// Records the call, then lets the base class's default run, which in the failed-fetch test
		// goes on to deliver empty metadata.
		@Override public void onTrackInfoError(String message) { calls.add("error"); super.onTrackInfoError(message); }
		@Override public void onTrackInfoCancelled() { calls.add("cancelled"); }
		@Override public void onLoadFinished(boolean cancelled) { calls.add("finished " + cancelled); }
	};

	private void fetchStatus(String streamUrl) throws Exception {
		// get waits at most 10 s for the background work; the callbacks posted to the main thread
		// run at the idle that follows.
		new HtmlTrackInfoTask(listener).execute(streamUrl).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStreamStatusFromItsSevenHtmlPage() throws Exception {
		fetchStatus("http://localhost:" + MediaServer.start().getPort() + "/live");

		assertEquals(Arrays.asList("metadata", "finished false"), calls);
		assertEquals(Arrays.asList(3, 1, 10, 100, 5, 128), Arrays.asList(metadata.currentListeners, metadata.online,
				metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
		assertEquals("Stub Song Title", metadata.getSongTitle());
	}

	@Test
	public void aPageThatIsNoStatusLineGivesEmpty() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only /7.html is served while the stream URL ends in /stream, so the task must fetch the
		// status page from the stream's host root.
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			fetchStatus("http://localhost:" + server.getAddress().getPort() + "/stream");
		} finally {
			server.stop(0);
		}

		assertEquals(Arrays.asList("metadata", "finished false"), calls);
		// assertSame because an unusable page yields the shared TrackMetadata.empty() instance
		// itself, not an equal copy.
		assertSame(TrackMetadata.empty(), metadata);
	}

	@Test
	public void aFailedFetchReachesOnTrackInfoErrorBeforeFinishing() throws Exception {
		int closedPort;
		// Binding port 0 and closing it again leaves a port where, most likely, nothing is
		// listening, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		fetchStatus("http://localhost:" + closedPort + "/live");

		// The default onTrackInfoError shows the track without stream status.
		assertEquals(Arrays.asList("error", "metadata", "finished false"), calls);
		assertSame(TrackMetadata.empty(), metadata);
	}

	@Test
	public void aCancelledFetchReportsOnlyTheCancel() {
		// Cancelled without execute, so no request is made and no metadata arrives.
		new HtmlTrackInfoTask(listener).cancel(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("cancelled", "finished true"), calls);
	}
}
