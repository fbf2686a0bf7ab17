package com.galrimex.via.vallen.kalhonahoo;

/** Gets called when the status of an uri in the cache changes. */
public interface CacheListener
{
	/**
	 * Called after the status of an uri changed.
	 *
	 * @param uri the uri whose status changed
	 * @param status the new status
	 */
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
