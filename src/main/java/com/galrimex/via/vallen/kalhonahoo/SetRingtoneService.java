/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent picks the message
 * label and the public folder from the type, fills the MediaStore values, then opens the source
 * stream and copies it into the new file with copy. It registers the row through insert, which
 * turns a refused insert into an IOException, so every I/O failure ends in the same ERROR
 * broadcast. Success sets the system default for the type, then broadcasts RINGTONE_SET.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound
 * (4): the asset, or the downloaded remote file, is copied into the public Ringtones,
 * Notifications or Alarms folder (through MediaStore from API 29 on), added to MediaStore as that
 * kind of sound and made the default.
 * It answers with the broadcast RINGTONE_SET, or ERROR with an ERROR_MESSAGE; a live stream is
 * refused with ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no RINGTONE_TYPE extra the type is TYPE_RINGTONE. The label and folder are picked
		// by the same three-way choice.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
		// A live stream is refused before any file or MediaStore work is done.
		if (item.type.isLiveStream()) {
			sendError(getString(R.string.unable_to_set_live_stream, label));
			return;
		}
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the uri's last segment, for example "sounds/bell.mp3" gives "bell.mp3".
		// It names the copy and, through its extension, sets the guessed MIME type, which is null
		// for an unknown extension.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// For types 1, 2 and 4 exactly one of the three flags is true, so the new row counts as
		// only that kind of sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// An asset is read from folder + "/" + uri (the uri alone when the folder is null or empty),
		// a remote file from its URL.
		try (InputStream in = item.isAsset()
				? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream()) {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// MediaStore makes the file in the public folder, and the track is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row is inserted first because its content uri is the only place the bytes
				// can be written to. DATA is not set on this path.
				uri = insert(values);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					copy(in, out);
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The mkdirs result is ignored. If the folder can't be made, the FileOutputStream
				// below throws FileNotFoundException and the error path runs.
				dir.mkdirs();
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				// A row left by an earlier copy of the same file is replaced.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				uri = insert(values);
			}
			// The default is pointed at the new MediaStore row only after the copy has finished.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent done = new Intent(PREFIX + "RINGTONE_SET");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(done);
		} catch (IOException e) {
			// The stream failing to open, a read or write error and a refused insert all give this
			// one message, worded with the sound kind's label.
			sendError(getString(R.string.unable_to_set_sound, label));
		}
	}

	private Uri insert(ContentValues values) throws IOException {
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			// A null uri means the provider made no row. Throwing IOException sends this through
			// the same catch as stream errors.
			throw new IOException("MediaStore refused " + values);
		}
		return uri;
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1. Only count bytes are written because a
	 * read may fill the buffer only in part. Neither stream is closed here; the callers' try
	 * blocks close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Used both for the live-stream refusal and for every IOException. The text goes in the
	 * ERROR_MESSAGE extra.
	 */
	private void sendError(String message) {
		Intent error = new Intent(PREFIX + "ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE", message);
		sendBroadcast(error);
	}
}
