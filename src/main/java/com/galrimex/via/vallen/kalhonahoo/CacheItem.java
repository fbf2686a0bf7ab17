/*
 * Holds the cache's record for one uri in plain public fields that callers read and write
 * directly; state starts at NONE, path at the empty string and the numbers at 0. empty() gives
 * every caller the same EMPTY instance, so a caller that writes to its fields changes what every
 * unknown uri reports.
 */
package com.galrimex.via.vallen.kalhonahoo;

/**
 * What the cache knows about one uri: its state, whether its file is downloaded, an error code, the
 * path of its cached file and its saved play position.
 */
public class CacheItem
{
	/** The state of a cache item. STATUS_CHANGE broadcasts carry the constant's name. */
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	/** The item that stands for an unknown uri. The map never stores it. */
	private static final CacheItem EMPTY = new CacheItem();
	
	/** The state of the item */
	public CacheState state = CacheState.NONE;
	
	/** Whether the file of the uri has been downloaded */
	public boolean downloaded;
	
	/** Error code, 0 for none */
	public int error;
	
	/** Full path of the cached file */
	public String path = "";
	
	/** Saved play position, 0 for the start */
	public int position;
	
	/**
	 * Gets the shared item that stands for an unknown uri.
	 *
	 * @return the empty item, always the same instance
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
