// Stub media server: a stand-in, for the tests and the start command, for the remote hosts of the
// player's playlists (the podcast feed, remote audio files, the live stream and its SHOUTcast status
// page). It serves the files of stubs/media (system property media.dir) on http://localhost:8089/
// (system property media.port); in feed.xml it writes its own base URL in place of ${base}.
package com.galrimex.via.vallen.kalhonahoo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class MediaServer
{
	private static MediaServer running;

	private final HttpServer server;
	private final Path dir;

	private MediaServer(int port, Path dir) throws IOException
	{
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "MediaServer");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Starts the server once and returns the running instance. */
	public static synchronized MediaServer start()
	{
		if (running == null) {
			int port = Integer.parseInt(System.getProperty("media.port", "8089"));
			Path dir = Paths.get(System.getProperty("media.dir", "stubs/media"));
			try {
				running = new MediaServer(port, dir);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot start the stub media server on port " + port, e);
			}
		}
		return running;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		synchronized (MediaServer.class) {
			server.stop(0);
			if (running == this)
				running = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring(1);
		if (name.equals("live"))
			name = "live.wav";
		Path file = dir.resolve(name).normalize();
		if (name.isEmpty() || name.contains("/") || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// Every file, 7.html and live.wav included, is sent as fixed bytes with a known length,
		// whereas a SHOUTcast server builds its 7.html status line from its current listeners and
		// song and keeps a live stream going without end.
		byte[] body = Files.readAllBytes(file);
		String type = "application/octet-stream";
		if (name.endsWith(".wav"))
			type = "audio/wav";
		else if (name.endsWith(".html"))
			type = "text/html";
		else if (name.endsWith(".xml")) {
			type = "application/rss+xml";
			body = new String(body, StandardCharsets.UTF_8).replace("${base}", "http://localhost:" + getPort())
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the server until the process is stopped. */
	public static void main(String[] args) throws InterruptedException
	{
		System.out.println("Stub media server on http://localhost:" + start().getPort() + "/");
		Thread.currentThread().join();
	}
}
