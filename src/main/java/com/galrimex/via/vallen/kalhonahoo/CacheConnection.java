package com.galrimex.via.vallen.kalhonahoo;

/**
 * The calls on the audio cache, a map from uris to cache items. AudioCacheMap holds the items, and
 * AudioCacheService passes each call through to its map.
 */
public interface CacheConnection
{
	/**
	 * Gets the cache item of an uri.
	 *
	 * @param uri the uri to look up
	 * @return the cache item of the uri, or CacheItem.empty() when there is none
	 */
	CacheItem getItem(String uri);
	
	/**
	 * Gets the path that audio files are cached to.
	 *
	 * @return the directory of the cached files
	 */
	String getCachePath();
	
	/**
	 * Sets the single listener that is told when the status of an uri changes.
	 *
	 * @param l the listener, or null for none
	 */
	void setListener(CacheListener l);
	
	/**
	 * Sets the error code of an uri.
	 *
	 * @param uri the uri being set
	 * @param error error code, 0 for none
	 */
	void setError(String uri, int error);
	
	/**
	 * Sets the status of an uri and an error code.
	 *
	 * @param uri the uri being set
	 * @param error error code, if any
	 * @param status status of the item
	 */
	void setErrorStatus(String uri, int error, CacheItem.CacheState status);
	
	/**
	 * Sets the status of an uri.
	 *
	 * @param uri the uri being set
	 * @param status the new state of the item
	 */
	void setStatus(String uri, CacheItem.CacheState status);
	
	/**
	 * Sets the full path of the cached file of an uri.
	 *
	 * @param uri the uri being set
	 * @param path the cache path of the item
	 */
	void setPath(String uri, String path);
	
	/**
	 * Marks whether the file of an uri has been downloaded.
	 *
	 * @param uri the uri to be flagged
	 * @param downloaded <code>true</code> if the file is downloaded, <code>false</code> if not
	 */
	void setDownloaded(String uri, boolean downloaded);
	
	/**
	 * Sets the saved play position of an uri.
	 *
	 * @param uri the uri being set
	 * @param position the saved position, 0 for the start
	 */
	void setPosition(String uri, int position);
	
	/**
	 * Returns whether the cache has an item for the uri.
	 *
	 * @param uri the uri to check
	 * @return true if the cache has an item for the uri
	 */
	boolean hasItem(String uri);
	
	/**
	 * Checks if an uri has been downloaded and cached.
	 *
	 * @param uri the uri to check
	 * @return true if the cache has an item for the uri and its file was downloaded
	 */
	boolean isCached(String uri);
	
	/**
	 * Gets the status of an uri.
	 *
	 * @param uri the uri
	 * @return the status of the uri, CacheState.NONE when there is no item
	 */
	CacheItem.CacheState getStatus(String uri);
	
	/**
	 * Returns the path of where the uri is cached.
	 *
	 * @param uri the uri
	 * @return the path, or the empty string when there is no item
	 */
	String getPath(String uri);
	
	/**
	 * Returns the filename stored for an uri.
	 *
	 * @param uri the uri
	 * @return the filename of the path, or the empty string when there is no item
	 */
	String getFilename(String uri);
	
	/**
	 * Generates a unique filename for the uri.
	 *
	 * @param uri the uri to generate a filename for
	 * @return the full path of a file in the cache directory, the same for the same uri
	 */
	String generateFilename(String uri);
}
