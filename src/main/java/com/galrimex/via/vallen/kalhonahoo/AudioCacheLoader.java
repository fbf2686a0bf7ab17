/*
 * Background service that restores the saved audio cache. It reads the map named by the FILENAME
 * extra from the app's private files with AudioCacheMap.readFrom. It always answers with a LOADED
 * broadcast carrying a map, which is empty when nothing could be read.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Loads an AudioCacheMap from a private app file in the background and broadcasts LOADED with the
 * filename and the map. A file that does not exist yet, or cannot be read, gives an empty map, so
 * that AudioCacheService takes the name and saves its cache there later.
 */
public class AudioCacheLoader extends IntentService
{
	/** Constructor */
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		// Checking existence first keeps a first run, when there is no file yet, from logging a
		// read error.
		File file = getFileStreamPath(filename);
		if (file.exists())
		{
			try
			{
				DataInputStream in = new DataInputStream(openFileInput(filename));
				try
				{
					// map is replaced only after the whole file is read, so a half-read file still
					// broadcasts the empty map made above.
					map = AudioCacheMap.readFrom(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException | IllegalArgumentException e)
			{	// an unreadable file starts an empty cache, which is saved over it later
				Log.e("AudioCacheLoader", "Unable to read the cache " + filename, e);
			}
		}
		Intent broadcastIntent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCacheLoader.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast stays inside this package, and only receivers whose filters list DEFAULT
		// match it.
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcastIntent);
	}
}
