/*
 * Runs SetRingtoneService with intents built the way the screens build them, and checks its two
 * outcomes through the broadcasts a receiver records. One outcome is RINGTONE_SET, after an asset
 * is stored as a new MediaStore entry and made the default of the chosen kind. The other is ERROR
 * for a live stream, with nothing written. setUp installs HostHelper, registers the receiver and
 * builds the Audio250777 playlist. setAs then starts the service and runs it at once, so its
 * broadcast is already in received when the next assertion runs.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService sent a playlist's item as the screens send it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Actions and extra names all share this prefix.
	 */
	private static final String PREFIX = "com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private Playlist playlist;

	@Before
	public void setUp() {
		HostHelper.install();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match
		// it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.playlistId = "Audio250777/playlist_731732_495624_250777";
		playlist = expander.fromResources(context, R.array.Audio250777_track_files, R.array.Audio250777_track_titles,
				R.array.Audio250777_track_descriptions, R.array.Audio250777_track_types).build();
	}

	private void setAs(int index, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		// Item, playlist folder and sound kind travel as extras; the asset sits at folder/uri, as
		// the test itself reads it.
		intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(index));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		context.startService(intent);
		// Runs the started service straight away, so its broadcast has been received when setAs
		// returns.
		HostHelper.runStartedServices();
	}

	/** The default of each kind is a new MediaStore entry of that kind holding the asset's bytes. */
	@Test
	public void anAssetBecomesEachKindOfDefaultSound() throws IOException {
		byte[] asset = read(context.getAssets().open(playlist.folder + "/" + playlist.getItem(0).uri));
		// Indexed by RingtoneManager type: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM
		// 4, so slots 0 and 3 are never used.
		String[] columns = { null, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, null, MediaStore.Audio.AudioColumns.IS_ALARM };
		List<Uri> entries = new ArrayList<>();
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			setAs(0, type);
			assertEquals(PREFIX + "RINGTONE_SET", received.get(received.size() - 1));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
			// Each kind must get its own new entry, never the one made for an earlier kind.
			assertFalse(entries.contains(sound));
			entries.add(sound);
			try (Cursor row = context.getContentResolver().query(sound, new String[] { columns[type] }, null, null, null)) {
				assertTrue(row.moveToFirst());
				// The column for this kind is set to 1 on the new entry.
				assertEquals(1, row.getInt(0));
			}
			// The stored bytes must equal the asset's bytes exactly.
			assertArrayEquals(asset, read(context.getContentResolver().openInputStream(sound)));
		}
	}

	private static byte[] read(InputStream stream) throws IOException {
		// try-with-resources closes the stream it was given, so callers pass streams they don't
		// close themselves.
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}

	@Test
	public void aLiveStreamIsRefused() {
		setAs(2, RingtoneManager.TYPE_RINGTONE);
		// Index 0 works because this is the test's only broadcast. Afterwards no ringtone default
		// is set, and the external audio table has no rows.
		assertEquals(PREFIX + "ERROR", received.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
				null, null)) {
			assertEquals(0, rows.getCount());
		}
	}
}
