/*
 * Drives AudioService through the intents the screens send, and checks the broadcasts it sends
 * back. setUp registers a receiver that records every STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcast, then binds with the START intent so
 * the connection captures the service instance from its binder. Each test hands over a playlist,
 * issues play or control intents, and lets HostHelper run the started services and idle the main
 * looper before reading the newest recorded broadcast. HostHelper.install must run before the
 * bind, because it registers the binders that the bind connects to.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and commanded with the intents and extras the screens use. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Actions and extras are these prefixes plus a suffix, so last("ERROR") matches the action
	 * BROADCAST + "ERROR".
	 */
	private static final String BROADCAST = "com.galrimex.via.vallen.kalhonahoo.broadcast.";
	private static final String EXTRA = "com.galrimex.via.vallen.kalhonahoo.extra.";
	/**
	 * Remote items point at the stub media server. The port comes from the media.port property
	 * with 8089 as the default, and it must equal the one HostHelper registers media under, or
	 * remote items stay unknown to the player.
	 */
	private static final String BASE = "http://localhost:" + System.getProperty("media.port", "8089") + "/";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every recorded broadcast in arrival order; last and count scan it, so a later broadcast
	 * outranks an earlier one.
	 */
	private final List<Intent> received = new ArrayList<>();
	private AudioService service;
	/**
	 * The service is taken from the binder's serviceRef, not created here. It stays null until a
	 * bind with a registered intent has connected, and handOver, command and play all dereference
	 * it.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Before
	public void setUp() {
		// install comes first because it creates the services and registers the binders for the
		// START and play intents; without it the bindService below has nothing to connect to.
		HostHelper.install();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// onStart binds with START.
		Intent bind = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, context,
				AudioService.class);
		bind.putExtra(EXTRA + "PLAYER_TYPE", 0);
		context.bindService(bind, connection, 1);
		// Runs what bindService recorded; START is registered as bind-only, so it connects the
		// binder but never reaches onStartCommand.
		HostHelper.runStartedServices();
	}

	/** The screens' hand-over: the list, errorCount 0 and no auto-resume. */
	private Playlist handOver(String... files) {
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// The track type is chosen by name: "live" becomes LIVE_STREAM, names starting with
			// "track" become ASSET and stay relative, and anything else becomes REMOTE_FILE
			// prefixed with BASE, e.g. "remote.wav" becomes BASE + "remote.wav".
			types[i] = files[i].equals("live") ? "LIVE_STREAM" : files[i].startsWith("track") ? "ASSET" : "REMOTE_FILE";
			files[i] = files[i].startsWith("track") ? files[i] : BASE + files[i];
		}
		// Titles are matched to files by position, so "track1.wav", "remote.wav" get Tone and
		// Remote, which the now-playing and error-message assertions rely on.
		Playlist playlist = new Playlist.PlaylistExpander("Audio250777/playlist_731732_495624_250777", null)
				.expand(files, new String[] { "Tone", "Remote", "Episode", "Radio" }, new String[0], types).build();
		service.setPlaylist(playlist);
		// Resetting the error count and turning auto-resume off means each test counts only its
		// own failures and nothing resumes on its own.
		service.errorCount = 0;
		service.setAutoResume(false);
		return playlist;
	}

	private void command(String action) {
		// startService only queues the intent; runStartedServices delivers it and idles the
		// looper, so its broadcasts are in received before the caller asserts.
		context.startService(new Intent(action, null, context, service.getClass()));
		HostHelper.runStartedServices();
	}

	/** The play button and playTrackAt: the play intent with TRACK_INDEX. */
	private Intent play(int index) {
		// The play action is registered for binding but not as bind-only, so the same intent works
		// both as a command and as a bind target.
		Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		context.startService(intent);
		HostHelper.runStartedServices();
		// The caller gets back this exact instance so it can bind with it, and HostHelper's
		// identity check then knows it was already run.
		return intent;
	}

	/**
	 * Keeps the latest match, so the result is the newest broadcast of that action, or null when
	 * none arrived.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			if (intent.getAction().equals(BROADCAST + action)) {
				found = intent;
			}
		}
		return found;
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : received) {
			count += intent.getAction().equals(BROADCAST + action) ? 1 : 0;
		}
		return count;
	}

	private String state() {
		return last("STATE_CHANGED").getStringExtra(EXTRA + "STATE");
	}

	private String currentUri() {
		// The current item travels as a Parcelable extra; a null item gives a null URI.
		AudioItem item = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
		return item == null ? null : item.uri;
	}

	private void endTrack() {
		// Advances the main looper's clock by the current track's duration, so the player reaches
		// completion; the media is registered with no preparation delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration()));
	}

	@Test
	public void playsAnAssetAndARemoteItem() {
		handOver("track1.wav", "remote.wav");
		play(0);
		assertEquals("Playing", state());
		assertEquals("track1.wav", currentUri());
		assertEquals("Tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));

		// playTrackAt binds with the play intent it has just started; the bind is no second play.
		context.bindService(play(1), connection, 1);
		HostHelper.runStartedServices();
		assertEquals("Playing", state());
		assertEquals(BASE + "remote.wav", currentUri());
		assertEquals("Remote", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals(2, count("TRACK_CHANGED"));
	}

	@Test
	public void pausesResumesSeeksAndStops() {
		Playlist playlist = handOver("track1.wav", "remote.wav");
		play(0);
		command(service.getPauseAction());
		assertEquals("Paused", state());
		// The pause shows both in the broadcast and in the playlist's own playerState.
		assertEquals("Paused", playlist.playerState.name());

		// The paused track resumes: no new track, no preparing.
		play(playlist.getCurrentIndex());
		assertEquals("Playing", state());
		assertEquals(1, count("TRACK_CHANGED"));

		// The seek is called directly, not sent as an intent; idling the looper lets the
		// POSITION_CHANGED broadcast arrive.
		service.seekTo(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		assertEquals(200, service.getPosition());

		command(service.getStopAction());
		assertEquals("Stopped", state());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void nextAndPreviousFollowTheShuffledPlayOrder() {
		Playlist playlist = handOver("track1.wav", "remote.wav", "episode1.wav", "live");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> order = new ArrayList<>();
		// Reshuffles until the play order differs from 0, 1, 2, 3, so a pass shows that next and
		// previous follow the shuffled order and not the list order. Each round rewinds with
		// previous until it returns false, then records every current index while stepping with
		// MANUAL next.
		while (order.isEmpty() || order.equals(Arrays.asList(0, 1, 2, 3))) {
			playlist.shuffle();
			order.clear();
			while (playlist.previous()) {
			}
			do {
				order.add(playlist.getCurrentIndex());
			} while (playlist.next(Playlist.AdvanceMode.MANUAL));
		}

		// Starting at the first shuffled track, two nexts land on the third in play order and one
		// previous returns to the second.
		play(order.get(0));
		command(service.getNextAction());
		command(service.getNextAction());
		assertEquals(playlist.getUri(order.get(2)), currentUri());
		command(service.getPreviousAction());
		assertEquals("Playing", state());
		assertEquals(playlist.getUri(order.get(1)), currentUri());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		handOver("track1.wav", "remote.wav");
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		// With ONE_TRACK, the end of track 0 restarts it, which counts as a second TRACK_CHANGED.
		endTrack();
		assertEquals(2, count("TRACK_CHANGED"));
		assertEquals("Playing", state());
		assertEquals("track1.wav", currentUri());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		// With ALL_TRACKS, the end of the last track wraps around to the first.
		endTrack();
		assertEquals("Playing", state());
		assertEquals("track1.wav", currentUri());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(1);
		// With OFF, the end of the last track stops playback.
		endTrack();
		assertEquals("Stopped", state());
	}

	@Test
	public void aPlayerErrorIsReportedAndTheNextTrackPlays() {
		// A 400 ms medium with no preparation delay, whose player raises an error 100 ms in;
		// idling 100 ms below triggers it.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(400, 0);
		failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "remote.wav"), failing);
		handOver("track1.wav", "remote.wav", "episode1.wav");
		play(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The message names the failing item's title, and playback moves on to episode1.wav, the
		// next item in list order.
		assertEquals("Unable to play Remote.", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("Playing", state());
		assertEquals(BASE + "episode1.wav", currentUri());
	}

	@Test
	public void playbackStopsOnceEveryTrackHasFailed() {
		// Neither file is registered with the player, so both fail. Even with ALL_TRACKS the
		// service stops after two errors, one per track, and the last broadcast is the ERROR for
		// Remote, the second item's title.
		handOver("missing1.wav", "missing2.wav");
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(0);
		assertEquals(2, count("ERROR"));
		assertEquals("Stopped", state());
		assertEquals("Unable to play Remote.", received.get(received.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}
}
