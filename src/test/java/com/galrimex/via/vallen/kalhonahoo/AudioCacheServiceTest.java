/*
 * Drives AudioCacheService through its intent actions against a local server that serves stub
 * media, checking cache state, files on disk and broadcasts. send starts the service with an
 * action and a uri and runs it at once. lastBroadcast finds the newest broadcast of an action.
 * Downloads run on their own thread, so await polls a condition while pumping the started services
 * and the main looper, up to 10 s.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String P = "com.galrimex.via.vallen.kalhonahoo.";
	private String base;
	private AudioCacheService cache;

	@Before
	public void setUp()
	{
		// Each test gets a fresh server port, so its uris differ from other tests'.
		base = "http://localhost:" + MediaServer.start().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostHelper.install();
		cache = HostHelper.cacheService();
	}

	@Test
	public void downloadCachesTheFileAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception
	{
		String uri = base + "/remote.wav";
		send("DOWNLOAD", uri, true);
		// DOWNLOAD returns before the file is fetched, so the state is polled.
		await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
		String path = cache.getPath(uri);
		// The cached copy lies under the cache path and matches the stub byte for byte.
		assertTrue(path.startsWith(cache.getCachePath()));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote.wav")), Files.readAllBytes(Paths.get(path)));
		assertTrue(cache.getItem(uri).downloaded);
		// The AUTOPLAY flag given to DOWNLOAD comes back on the DOWNLOADED broadcast.
		assertTrue(lastBroadcast("AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));

		// A second DOWNLOAD of a cached uri is answered with ALREADY_IN_CACHE and the same path,
		// with no await needed.
		send("DOWNLOAD", uri, false);
		assertEquals(path, lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

		send("DELETE", uri, false);
		// The wait needs both the file gone and the DELETED broadcast sent.
		await(() -> !new File(path).exists() && lastBroadcast("AudioCache.broadcast.DELETED") != null);
		assertFalse(cache.getItem(uri).downloaded);
	}

	@Test
	public void downloadOfAMissingFileEndsInError()
	{
		String uri = base + "/missing.wav";
		// A uri the server can't serve ends with ERROR state and an ERROR broadcast.
		send("DOWNLOAD", uri, false);
		await(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
		assertNotNull(lastBroadcast("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceInstance()
	{
		String uri = base + "/remote.wav";
		// State is set directly rather than downloaded, then saved under a test file name.
		cache.setPath(uri, "/x/remote.wav");
		cache.setDownloaded(uri, true);
		cache.setPosition(uri, 1234);
		cache.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(cache, AudioCacheService.class)
			.putExtra(P + "extra.FILENAME", "test_cache.dat"));
		await(() -> lastBroadcast("AudioCache.broadcast.SAVED") != null);

		// A new instance starts empty, so whatever it holds after LOAD_CACHE came from the saved
		// file. onStartCommand is called directly, so the intent needs no component.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
		await(() -> lastBroadcast("AudioCache.broadcast.LOADED") != null);
		CacheItem item = fresh.getItem(uri);
		assertTrue(item.downloaded);
		assertEquals("/x/remote.wav", item.path);
		assertEquals(1234, item.position);
	}

	@Test
	public void cancelDownloadEndsARunningAndAQueuedDownloadAsCancelled() throws Exception
	{
		// a server that holds its answer until released, so the first download is still running
		CountDownLatch requested = new CountDownLatch(1);
		// requested counts down once the first 100 bytes are out. release makes the handler hold
		// back the rest for up to 10 s.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A length of 0 makes the server send a chunked body of unknown length.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[100]);
				out.flush();
				requested.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[100]);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		try
		{
			String running = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
			String queued = base + "/remote.wav";
			send("DOWNLOAD", running, false);
			send("DOWNLOAD", queued, false);
			// Waits until the first download is mid-transfer and the second, queued behind it,
			// already reports DOWNLOADING.
			await(() -> requested.getCount() == 0 && cache.getStatus(queued) == CacheItem.CacheState.DOWNLOADING);
			cache.cancelDownload(running);
			cache.cancelDownload(queued);
			// Runs the service work started by the two cancel calls.
			HostHelper.runStartedServices();
			// Lets the server handler finish instead of sitting out its 10 s wait.
			release.countDown();
			await(() -> cache.getStatus(running) == CacheItem.CacheState.CANCELLED
				&& cache.getStatus(queued) == CacheItem.CacheState.CANCELLED);
			// Neither the final file nor the .part file of the cancelled running download is left
			// behind.
			assertFalse(new File(cache.getPath(running)).exists() || new File(cache.getPath(running) + ".part").exists());
			assertFalse(new File(cache.getPath(queued)).exists());
		}
		finally
		{
			slow.stop(0);
		}
	}

	/** Starts AudioCacheService with one of its own actions for an uri and runs what follows. */
	private void send(String action, String uri, boolean autoplay)
	{
		cache.startService(new Intent(P + "AudioCache.action." + action).setClass(cache, AudioCacheService.class)
			.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay));
		HostHelper.runStartedServices();
	}

	private static Intent lastBroadcast(String action)
	{
		Intent last = null;
		// Broadcasts pile up in send order, so the loop keeps the last match, or null if there is
		// none.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ((P + action).equals(intent.getAction()))
				last = intent;
		return last;
	}

	/** Runs the started services and the main looper until the condition holds; FileDownloader works on its own thread. */
	private static void await(BooleanSupplier condition)
	{
		// The deadline is 10 s. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			HostHelper.runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				// The short sleep gives the download thread time between polls.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
