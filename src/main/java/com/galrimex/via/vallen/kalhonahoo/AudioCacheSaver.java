/*
 * Background service that writes the AudioCacheMap from the AUDIO_CACHE extra with
 * AudioCacheMap.writeTo, into the app's private file named by FILENAME. Requests run one at a time
 * on the service's worker thread, so two saves never write the temporary file at once.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Saves an AudioCacheMap to a private app file in the background and broadcasts SAVED or ERROR with
 * the filename it was given.
 */
public class AudioCacheSaver extends IntentService
{
	/** Constructor */
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
		String action = "com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.SAVED";
		// The map is written to a temporary file first, so a failed save leaves the old file whole.
		String temporary = filename + ".tmp";
		try
		{
			DataOutputStream out = new DataOutputStream(openFileOutput(temporary, MODE_PRIVATE));
			try
			{
				map.writeTo(out);
			}
			finally
			{
				// Closing before the rename flushes every byte before the temporary file replaces
				// the saved cache.
				out.close();
			}
			File file = getFileStreamPath(filename);
			// A false result from renameTo counts as a failed save and takes the ERROR path.
			if (!getFileStreamPath(temporary).renameTo(file))
				throw new IOException("Unable to rename " + temporary + " to " + filename);
		}
		catch (IOException e)
		{
			Log.e("AudioCacheSaver", "Unable to save the cache " + filename, e);
			// The partial temporary file is removed, and the saved cache is left as it was.
			deleteFile(temporary);
			action = "com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
}
