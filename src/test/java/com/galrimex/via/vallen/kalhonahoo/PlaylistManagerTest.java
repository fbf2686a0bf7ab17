/*
 * Runs each screen's playlist manager service against the stub media server and its saved playlist
 * file, one parameterised run per screen number. setUp starts the server, loads the manager class
 * by name and seeds its static current playlist with a skeleton. Each test then builds LOAD, SAVE,
 * EXPAND or CANCEL intents, runs them on fresh service instances, and compares the broadcasts
 * reduced to short strings. Since the current playlist is static, every test starts from the
 * skeleton set here. Tests that stop the server restart it in finally, so later tests find it
 * running.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The nine playlist managers, one scenario each. A manager gets the intents its screen sends and runs
 * them as Android runs a started IntentService: created, CANCEL acted on in onStartCommand on the main
 * thread, every other intent handled by onHandleIntent, then destroyed. Results are its broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PACKAGE = "com.galrimex.via.vallen.kalhonahoo.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	/**
	 * One day in ms, the maximum age that LOAD accepts; the stale case ages the file by 25 hours
	 * to go past it.
	 */
	private static final long DAY = 86400000L;

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Each number names a screen class Audio<number> with its own manager, resource arrays and
		// playlist file; a run is named e.g. Audio250777.
		for (String number : "250777 250779 250780 250781 250782 250784 250787 250790 250793".split(" ")) {
			screens.add(new Object[] { number });
		}
		return screens;
	}

	private final String screen;
	private final String filename;
	private final String playlistId;
	private Application app;
	private Class<? extends Service> managerClass;
	private Playlist skeleton;

	public PlaylistManagerTest(String number) {
		screen = "Audio" + number;
		filename = screen + "_playlist.json";
		// e.g. 250777 gives Audio250777/playlist_731732_495624_250777 and the file
		// Audio250777_playlist.json.
		playlistId = screen + "/playlist_731732_495624_" + number;
	}

	@Before
	public void setUp() throws Exception {
		MediaServer.start();
		app = RuntimeEnvironment.getApplication();
		managerClass = Class.forName(PACKAGE + screen + "_PlaylistManager").asSubclass(Service.class);
		// As the screen's expandPlaylist does: the manager is seeded with a skeleton built without the arrays.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.ownerClassName = PACKAGE + screen;
		skeleton = expander.build();
		// "set" finds the manager's static setter by reflection and seeds it with the skeleton.
		manager("set", skeleton);
	}

	@Test
	public void expandPutsTheFeedsEpisodesInPlaceAndTheSavedFileLoadsBack() throws Exception {
		// An expand with SAVE_AFTER_EXPANDING sends two broadcasts: EXPANDED, then SAVED.
		assertEquals("[PLAYLIST_EXPANDED " + playlistId + ", PLAYLIST_SAVED " + filename + "]", run(expand()).toString());
		Playlist expanded = (Playlist) manager("get");
		// The expanded order as asserted: three listed items, including the extensionless live
		// URI, then the two episodes, which come in as remote files.
		String[] uris = { "track1.wav", "http://localhost:8089/remote.wav", "http://localhost:8089/live",
				"http://localhost:8089/episode1.wav", "http://localhost:8089/episode2.wav" };
		assertEquals(uris.length, expanded.size());
		for (int i = 0; i < uris.length; i++) {
			assertEquals(uris[i], expanded.getUri(i));
		}
		assertEquals("Episode 2", expanded.getItem(4).title);
		assertEquals(AudioItem.TrackType.REMOTE_FILE, expanded.getItem(4).type);

		// Resetting to the skeleton first means the loaded playlist can only come from the saved
		// file.
		manager("set", skeleton);
		assertEquals("[PLAYLIST_LOADED " + filename + "]", run(load()).toString());
		Playlist loaded = (Playlist) manager("get");
		assertEquals(playlistId, loaded.id);
		assertEquals(expanded.size(), loaded.size());
		for (int i = 0; i < expanded.size(); i++) {
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
			// matches must hold item by item between the loaded and the expanded playlist, beyond
			// equal titles.
			assertEquals(true, loaded.getItem(i).matches(expanded.getItem(i)));
		}
	}

	@Test
	public void aMissingOrStaleFileIsNotLoadedAndAnUnreachableFeedIsAnError() throws Exception {
		// With no file yet, the status is NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND " + filename + "]", run(load()).toString());
		Intent save = request("SAVE").putExtra(EXTRA + "FILENAME", filename);
		assertEquals("[PLAYLIST_SAVED " + filename + "]", run(save).toString());
		// The file as saved 25 hours ago.
		File saved = app.getFileStreamPath(filename);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Moving the stored timestamp back 25 hours puts it past load()'s one-day MAX_AGE, so the
		// same file becomes STALE.
		json.put("timestamp", json.getLong("timestamp") - 25 * 3600000L);
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals("[PLAYLIST_NOT_LOADED STALE " + filename + "]", run(load()).toString());
		// Content that is not JSON gives ERROR_LOADING, not NOT_FOUND.
		Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING " + filename + "]", run(load()).toString());

		// Stopping the server makes the feed unreachable; finally restarts it even if the
		// assertion fails.
		MediaServer.start().stop();
		try {
			assertEquals("[ERROR ERROR_EXPANDING " + playlistId + "]", run(expand()).toString());
		} finally {
			MediaServer.start();
		}
		// A failed expand leaves the static playlist as the very same skeleton instance.
		assertSame(skeleton, manager("get"));
	}

	@Test
	public void cancelStopsAnExpandThatIsWaitingForTheFeed() throws Exception {
		MediaServer.start().stop();
		ServiceController<? extends Service> controller = Robolectric.buildService(managerClass, expand()).create();
		// A socket on 8089 takes the server's place; it accepts connections but never answers, so
		// the expand blocks while waiting for the feed.
		try (ServerSocket feedHost = new ServerSocket(8089)) {
			shadowOf(app).clearBroadcastIntents();
			// onHandleIntent runs on its own thread, as on an IntentService worker, while CANCEL
			// arrives through onStartCommand on this thread.
			Thread worker = new Thread(() -> handle(controller.get(), expand()));
			worker.start();
			// accept returns once the worker has connected, so the cancel is sent while the expand
			// is in flight.
			Socket waiting = feedHost.accept();
			controller.get().onStartCommand(request("CANCEL"), 0, 2);
			// However the wait for the feed ends, the cancel must win over its outcome.
			waiting.close();
			// Waits up to 20 s for the worker; the broadcasts below must then hold only the
			// cancel's error.
			worker.join(20000);
		} finally {
			MediaServer.start();
		}
		controller.destroy();
		// Exactly one broadcast, the cancel's error, and no ERROR_EXPANDING from the closed
		// connection.
		assertEquals("[ERROR CANCELLED_EXPANDING " + playlistId + "]", broadcasts().toString());
		assertSame(skeleton, manager("get"));

		// A cancel that comes before the expand is handled is reported once, as the cancel.
		ServiceController<? extends Service> queued = Robolectric.buildService(managerClass, expand()).create();
		shadowOf(app).clearBroadcastIntents();
		// CANCEL reaches onStartCommand before onHandleIntent runs the expand.
		queued.get().onStartCommand(request("CANCEL"), 0, 2);
		handle(queued.get(), expand());
		queued.destroy();
		assertEquals("[ERROR CANCELLED_EXPANDING " + playlistId + "]", broadcasts().toString());
	}

	private Intent request(String action) {
		// Actions are namespaced by screen, e.g. ...Audio250777.PlaylistManager.action.LOAD.
		return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, app, managerClass);
	}

	private Intent load() {
		return request("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
	}

	private Intent expand() {
		Intent intent = request("EXPAND");
		// Each pair maps an extra to a resource array suffix, e.g. TITLES_RES_ID gets the id of
		// <screen>_track_titles; getIdentifier returns 0 when the array is missing.
		String[][] arrays = { { "FILES", "files" }, { "TITLES", "titles" }, { "DESCRIPTIONS", "descriptions" }, { "TRACK_TYPES", "types" } };
		for (String[] array : arrays) {
			int id = app.getResources().getIdentifier(screen + "_track_" + array[1], "array", app.getPackageName());
			intent.putExtra(EXTRA + array[0] + "_RES_ID", id);
		}
		// SAVE_AFTER_EXPANDING makes the expand also write the file that load reads later.
		return intent.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs one intent on a new manager and returns its broadcasts. */
	private List<String> run(Intent intent) {
		// Clearing first keeps earlier broadcasts out of the result.
		shadowOf(app).clearBroadcastIntents();
		// A new controller per intent, destroyed after handling, mirrors an IntentService created
		// for a single intent.
		ServiceController<? extends Service> controller = Robolectric.buildService(managerClass, intent).create();
		handle(controller.get(), intent);
		controller.destroy();
		return broadcasts();
	}

	private void handle(Service service, Intent intent) {
		try {
			// getDeclaredMethod finds only a method declared on the manager class itself, not an
			// inherited one.
			Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure, including an exception thrown inside the handler, fails the
			// test.
			throw new AssertionError(e);
		}
	}

	/** Each broadcast as its action's last word and its STATUS, PLAYLIST_ID and FILENAME extras, where sent. */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<String>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			String action = broadcast.getAction();
			// Every broadcast must carry the screen's broadcast prefix; only the last dotted word
			// is kept, e.g. PLAYLIST_SAVED.
			assertEquals(PACKAGE + screen + ".PlaylistManager.broadcast.", action.substring(0, action.lastIndexOf('.') + 1));
			StringBuilder text = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
			// Extras are appended in this fixed order when present, giving e.g.
			// "PLAYLIST_NOT_LOADED STALE Audio250777_playlist.json".
			for (String extra : new String[] { "STATUS", "PLAYLIST_ID", "FILENAME" }) {
				if (broadcast.hasExtra(EXTRA + extra)) {
					text.append(' ').append(broadcast.getStringExtra(EXTRA + extra));
				}
			}
			sent.add(text.toString());
		}
		return sent;
	}

	/** The manager's static get or set of its current playlist (getPlaylist/setPlaylist in 784 and 787). */
	private Object manager(String prefix, Playlist... playlist) throws Exception {
		for (Method method : managerClass.getDeclaredMethods()) {
			// Matches by prefix, suffix and argument count: "get" with no playlist finds the
			// getter, "set" with one finds the setter. The method is invoked as static, with a
			// null receiver.
			if (method.getName().startsWith(prefix) && method.getName().endsWith("Playlist")
					&& method.getParameterTypes().length == playlist.length) {
				method.setAccessible(true);
				return method.invoke(null, (Object[]) playlist);
			}
		}
		throw new AssertionError(prefix + "Playlist not found");
	}
}
