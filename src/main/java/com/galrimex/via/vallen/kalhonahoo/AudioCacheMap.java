/*
 * In-memory audio cache state keyed by uri. Setters go through obtain, which adds an item for an
 * unknown uri, so every write leaves an item behind; getters fall back to defaults and add
 * nothing. setStatus tells the single listener about real state changes, outside the lock. writeTo
 * and readFrom give the versioned file form used by AudioCacheSaver and AudioCacheLoader, and
 * writeToParcel with CREATOR give the form carried in intents. Each pair must write and read the
 * same fields in the same order.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from uris to cache items. It is Parcelable so that it can travel in the intents to and from
 * AudioCacheSaver and AudioCacheLoader, and it is not Serializable, so that putExtra takes it as a
 * Parcelable. Setters create the item of an uri they do not know yet. A status change is told to the
 * listener, which is not parcelled or saved. Every method is synchronized, because the screens'
 * sync tasks call the cache from worker threads.
 */
public class AudioCacheMap implements CacheConnection, Parcelable
{
	/** The map that stands for no cache, compared by identity. It is never written to. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/** The folder of the cached files, under the external storage directory */
	private static final String CACHE_FOLDER = "Android/data/com.galrimex.via.vallen.kalhonahoo/files/audio_cache";
	
	/** The version of the format that writeTo writes */
	private static final int FORMAT_VERSION = 1;
	
	/** The items by uri */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	
	/** The single listener, or null */
	private CacheListener listener;
	
	/**
	 * Gets the item of an uri, creating it when the map has none.
	 *
	 * @param uri the uri
	 * @return the item of the uri, stored in the map
	 */
	private CacheItem obtain(String uri)
	{
		// Not synchronized itself: the synchronized setters call it under the lock, and readFrom
		// and CREATOR call it on a new map that no other thread can see yet.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	
	@Override
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty() and is not added, so a lookup never grows the map.
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public String getCachePath()
	{
		// The folder is found without a Context: it is the app's own folder on external storage.
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
	}
	
	@Override
	public synchronized void setListener(CacheListener l)
	{
		listener = l;
	}
	
	@Override
	public synchronized void setError(String uri, int error)
	{
		obtain(uri).error = error;
	}
	
	@Override
	public void setErrorStatus(String uri, int error, CacheItem.CacheState status)
	{
		// The error is written before the status, so a listener called on the status change
		// already finds the new error on the item.
		setError(uri, error);
		setStatus(uri, status);
	}
	
	@Override
	public void setStatus(String uri, CacheItem.CacheState status)
	{
		CacheListener changed;
		synchronized (this)
		{
			CacheItem item = obtain(uri);
			// Only a real change is told, so rewriting the same state sends no broadcast. The
			// listener is called outside the lock.
			changed = item.state != status ? listener : null;
			item.state = status;
		}
		if (changed != null)
			changed.onStatusChanged(uri, status);
	}
	
	@Override
	public synchronized void setPath(String uri, String path)
	{
		obtain(uri).path = path;
	}
	
	@Override
	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		obtain(uri).downloaded = downloaded;
	}
	
	@Override
	public synchronized void setPosition(String uri, int position)
	{
		obtain(uri).position = position;
	}
	
	@Override
	public synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}
	
	@Override
	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}
	
	@Override
	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}
	
	@Override
	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}
	
	@Override
	public synchronized String getFilename(String uri)
	{
		CacheItem item = items.get(uri);
		// Only the last path component is kept, for example "abc.mp3" for a path ending in
		// "/audio_cache/abc.mp3".
		return item != null ? new File(item.path).getName() : "";
	}
	
	@Override
	public String generateFilename(String uri)
	{
		// The name is the MD5 of the uri, so the same uri always gets the same file, and the
		// extension of the uri's last path segment is kept.
		String name;
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zero bytes, so %032x pads the result back to the full 32
			// hex digits of the 16-byte digest.
			name = String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e)
		{	// every Java platform has MD5
			throw new IllegalStateException(e);
		}
		String segment = Uri.parse(uri).getLastPathSegment();
		if (segment != null && segment.lastIndexOf('.') >= 0)
			name += segment.substring(segment.lastIndexOf('.'));
		return new File(getCachePath(), name).getPath();
	}
	
	/**
	 * Writes every item to a stream, in a versioned format.
	 *
	 * @param out the stream to write to
	 * @throws IOException if the stream cannot be written
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException
	{
		// File layout: the version, the item count, then for each item its uri, state name,
		// downloaded flag, error, path and position. readFrom reads them back in this order.
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			// writeUTF throws an IOException for strings over 65535 encoded bytes, and
			// AudioCacheSaver reports that as a failed save.
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.error);
			out.writeUTF(item.path);
			out.writeInt(item.position);
		}
	}
	
	/**
	 * Reads a map that writeTo wrote.
	 *
	 * @param in the stream to read from
	 * @return a new map with the items read, and no listener
	 * @throws IOException if the stream cannot be read or holds another format
	 * @throws IllegalArgumentException if the stream holds an unknown state
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		int version = in.readInt();
		// Any other version gives an IOException, which AudioCacheLoader turns into an empty
		// cache.
		if (version != FORMAT_VERSION)
			throw new IOException("Unknown cache format version " + version);
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			// A uri that appears twice ends up with the fields of its last entry.
			CacheItem item = map.obtain(in.readUTF());
			// valueOf throws IllegalArgumentException for a name the enum lacks.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			// No download survives a restart, so a download that was running is queued again.
			if (item.state == CacheItem.CacheState.DOWNLOADING)
				item.state = CacheItem.CacheState.QUEUED;
			item.downloaded = in.readBoolean();
			item.error = in.readInt();
			item.path = in.readUTF();
			item.position = in.readInt();
		}
		return map;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		// The listener is not parcelled.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.error);
			dest.writeString(item.path);
			dest.writeInt(item.position);
		}
	}
	
	/** Creates maps from parcels */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++)
			{
				CacheItem item = map.obtain(source.readString());
				// Unlike readFrom, a DOWNLOADING state crosses a parcel unchanged.
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.downloaded = source.readInt() != 0;
				item.error = source.readInt();
				item.path = source.readString();
				item.position = source.readInt();
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
		
	};
}
