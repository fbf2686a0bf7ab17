/*
 * Answers the cache's yes-or-no settings from static methods that keep no state. Storage
 * availability comes from the platform's external storage state, while caching and auto-download
 * are fixed at true and false.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.os.Environment;

/** The settings of the audio cache. They need no Context, so worker threads can read them. */
public final class CacheSettings
{
	/**
	 * Returns whether the storage that files are cached to can be used.
	 *
	 * @return true when external storage is mounted
	 */
	public static boolean isStorageAvailable()
	{
		// Any other state, such as read-only, shared or removed, counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Returns whether downloaded files are kept in the cache.
	 *
	 * @return always true: this build has no setting to turn caching off
	 */
	public static boolean isCachingEnabled()
	{
		return true;
	}
	
	/**
	 * Returns whether queued items start downloading by themselves.
	 *
	 * @return always false: this build has no setting to turn auto-download on
	 */
	public static boolean isAutoDownloadEnabled()
	{
		return false;
	}
}
