/*
 * Checks Playlist against one screen's four resource entries. It covers stepping with next and
 * previous under each repeat mode, and shuffling that changes only the play order and never the
 * row indices. It also covers the FEED check behind isExpandable, and a save and load round trip
 * through PlaylistFile, including a truncated file. Each test builds its own Playlist through
 * build(), so the only state tests share is the app-storage file. The save test and the
 * malformed-file test both use that file name, and each writes it before reading.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The activity's direct build of Audio250777's four entries (track1.wav, remote, live, feed). */
	private Playlist build(Playlist.RepeatMode repeatMode) {
		// playlistId is set before fromResources. repeatMode goes on the expander that
		// fromResources returns, because that is the object build() runs on.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.playlistId = "Audio250777/playlist_731732_495624_250777";
		expander = expander.fromResources(context, R.array.Audio250777_track_files, R.array.Audio250777_track_titles,
				R.array.Audio250777_track_descriptions, R.array.Audio250777_track_types);
		expander.repeatMode = repeatMode;
		return expander.build();
	}

	/** From the first play position to the last, with repeat OFF. */
	private static List<Integer> walk(Playlist playlist) {
		// Rewinds to the first play position: with repeat OFF, previous() returns false once
		// nothing comes earlier. Under ALL_TRACKS it wraps from 0 to 3, so this loop would never
		// end.
		while (playlist.previous()) {
		}
		List<Integer> path = new ArrayList<Integer>();
		// A do-while records the start position before the first next(), so four entries give four
		// indices; next() returns false after the last one.
		do {
			path.add(playlist.getCurrentIndex());
		} while (playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		return path;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist off = build(Playlist.RepeatMode.OFF);
		// At index 0 with repeat OFF there is nothing before. At index 3, the last of four, both
		// advance modes refuse and the index stays 3.
		assertFalse(off.previous());
		off.setCurrentIndex(3);
		assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
		assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(3, off.getCurrentIndex());

		Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK replays the same index only on an AUTOMATIC advance; a MANUAL one still moves
		// on, from 1 to 2.
		assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps both ways: previous from 0 goes to 3, and next from 3 comes back to 0.
		assertTrue(all.previous());
		assertEquals(3, all.getCurrentIndex());
		assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void shuffleModeFollowsThePlayOrderAndKeepsTheRows() {
		Playlist playlist = build(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> path;
		// A shuffle may come out in the identity order, one of the 24 orders of four entries. So
		// it reshuffles until the walk differs from 0,1,2,3, or shuffle could not be told from
		// sequence.
		do {
			playlist.shuffle();
			path = walk(playlist);
		} while (path.equals(Arrays.asList(0, 1, 2, 3)));
		assertEquals(4, path.size());
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(path));
		// walk leaves the position at the last play position, so one previous() lands on the third
		// entry of the path.
		assertTrue(playlist.previous());
		assertEquals(path.get(2).intValue(), playlist.getCurrentIndex());
		// getItem takes a row index, not a play position, so row 0 stays track1.wav whatever order
		// the shuffle chose.
		assertEquals("track1.wav", playlist.getItem(0).uri);
	}

	@Test
	public void isExpandableOnlyWithAFeedEntry() {
		assertTrue(Playlist.isExpandable(context, R.array.Audio250777_track_types, R.array.Audio250777_track_files));
		// The entries are those of the files array: a three-entry one (the framework's
		// organizationTypes) leaves out the fourth, the FEED.
		assertFalse(Playlist.isExpandable(context, R.array.Audio250777_track_types, android.R.array.organizationTypes));
	}

	@Test
	public void aSavedFileLoadsBackWithItsItemsIdAndTimestamp() throws Exception {
		Playlist playlist = build(Playlist.RepeatMode.OFF);
		// Current index, creator and createdTime are set before PlaylistFile copies the playlist,
		// so the round trip must carry them as well as the items.
		playlist.setCurrentIndex(2);
		playlist.creator = "Band";
		playlist.createdTime = 42L;
		Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
		saved.save(context, "Audio250777_playlist.json");
		Playlist.PlaylistFile loaded = new Playlist.PlaylistFile();
		loaded.load(context, "Audio250777_playlist.json");
		// No waiting happens between load and these checks, so load must have finished and reached
		// DONE by the time it returns.
		Playlist copy = loaded.toPlaylist(context);
		assertEquals(Playlist.PlaylistFile.LoadState.DONE, loaded.state);
		assertEquals(saved.timestamp, loaded.timestamp);
		assertEquals(playlist.id, copy.id);
		assertEquals(playlist.size(), copy.size());
		for (int i = 0; i < playlist.size(); i++) {
			// Rows are compared pairwise in saved order, both by matches and by title.
			assertTrue(copy.getItem(i).matches(playlist.getItem(i)));
			assertEquals(playlist.getItem(i).title, copy.getItem(i).title);
		}
		assertEquals(2, copy.getCurrentIndex());
		assertEquals("Band", copy.creator);
		assertEquals(42L, copy.createdTime);
	}

	@Test
	public void aMalformedFileFails() throws Exception {
		// Writes an unterminated JSON array under the save test's file name; MODE_PRIVATE replaces
		// any earlier content.
		OutputStream out = context.openFileOutput("Audio250777_playlist.json", Context.MODE_PRIVATE);
		out.write("{\"items\": [".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "Audio250777_playlist.json");
		// A parse failure shows through hasFailed, and toPlaylist then returns null rather than a
		// partial playlist.
		assertTrue(file.hasFailed());
		assertNull(file.toPlaylist(context));
	}
}
