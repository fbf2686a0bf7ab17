package com.galrimex.via.vallen.kalhonahoo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the cache map and passes each CacheConnection call through to it. Saving and
 * loading run in AudioCacheSaver and AudioCacheLoader, and downloads run in FileDownloader. Their
 * results come back through the three inner receivers and are sent on to the app as AudioCache
 * broadcasts. After onDestroy the cache is null, and every getter falls back to an empty value.
 */
public class AudioCacheService extends Service implements CacheConnection
{
	/** A map from uris -> cache items */
	private CacheConnection cache;
	
	/** Receives download updates from the download services */
	private FileDownloaderReceiver downloaderReceiver;
	
	/** The single object that gets called when the status of a file changes */
	private CacheListener listener;
	
	/** Filename of the currently loaded cache */
	private String cachedFilename = "";
	
	/** Filename of a cache to load once the current cache has been saved */
	private String pendingFilename = "";
	
	/** Receives the results of saving the cache in the background */
	private AudioCacheSaverReceiver saverReceiver;
	
	/** Whether or not the service is currently saving a cache */
	private boolean saving;
	
	/** Filename of the cache being saved */
	private String savingFilename;
	
	/** Receives the results of loading the cache in the background */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/** Whether or not the service is currently in the process of loading a
	 * cache */
	private boolean loading;
	
	/** Filename of the cache being loaded */
	private String loadingFilename;
	
	/** A main thread handler */
	private final Handler handler = new Handler();
	
	/** Constructor */
	public AudioCacheService()
	{
		super();
		// The service starts with an empty map so that calls made before any load still have a
		// cache to work on. onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
		cache = new AudioCacheMap(); // initialize to empty cache
	}
	
	/**
	 * Gets the cache item of an uri, or an empty item if there is no cache.
	 *
	 * @param uri the uri to look up
	 * @return the cache item of the uri
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		// The cache is null only after onDestroy. The fallback keeps late callers from
		// dereferencing it.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	/**
	 * Gets the path that audio files are cached to.
	 *
	 * @return the path that audio files are cached to.
	 */
	@Override
	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}

	/**
	 * Sets the listener to be notified of status changes to individual audio
	 * uris/urls.
	 *
	 * @param l the listener to call when a status change happens
	 */
	@Override
	public final void setListener(CacheListener l)
	{
		listener = l;
	}

	/**
	 * Sets the error code of an uri/url in the cache.
	 *
	 * @param uri the uri/url being set
	 * @param error error code
	 */
	@Override
	public final void setError(String uri, int error)
	{
		if (cache != null)
			cache.setError(uri, error);
	}
	
	/**
	 * Sets the status of a cache item and an error code.
	 *
	 * @param uri item being set
	 * @param error error code, if any
	 * @param status status of the item
	 */
	@Override
	public final void setErrorStatus(String uri, int error, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setErrorStatus(uri, error, status);
	}

	/**
	 * Sets the status of an uri/url in the cache.
	 *
	 * @param uri the uri/url of the cache item being changed
	 * @param status the new state of the item
	 */
	@Override
	public final void setStatus(String uri, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}
	
	/**
	 * Sets the cache path for the item.
	 *
	 * @param uri the uri/url of the cache item to be set
	 * @param path the cache path of the item
	 */
	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null)
			cache.setPath(uri, path);
	}

	/**
	 * Marks whether the file of an uri has been downloaded.
	 *
	 * @param uri the uri to be flagged
	 * @param downloaded <code>true</code> if the file is downloaded, <code>false</code> if not
	 */
	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	/**
	 * Sets the saved play position of an uri.
	 *
	 * @param uri the uri being set
	 * @param position the saved position, 0 for the start
	 */
	@Override
	public final void setPosition(String uri, int position)
	{
		if (cache != null)
			cache.setPosition(uri, position);
	}
	
	/**
	 * Downloads a uri and caches it.
	 *
	 * @param uri The url of an uri to be downloaded.
	 * @param redownload redownload the uri, even if it's already cached.
	 * @param autoplay whether or not autoplay should be enabled for this uri
	 * when it's finished downloading
	 * @return true if the uri is already cached or its download was started
	 */
	public final boolean download(String uri, boolean redownload, boolean autoplay)
	{
		// Null or empty uris, and calls after destroy, return false before any status is touched.
		if (cache == null || uri == null || uri.length() <= 0)
			return false;
		
		// Anything already downloaded?
		if (!redownload && cache.isCached(uri))
		{
			// Fetch the cached path.
			String path = cache.getPath(uri);
			
			// Is it there?
			File cachedFile = new File(path);
			if (cachedFile.exists())
			{
				// Inform our receiver that the uri has already been
				// downloaded, along with the path that it is cached to.
				cache.setStatus(uri, CacheItem.CacheState.READY);
				// Fire off a broadcast about the already cached item
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", uri);
				broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH", path);
				broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
				return true;
			}
		}
		
		// Need to download the uri, make sure the storage can be used.
		if (!CacheSettings.isStorageAvailable())
		{
			return false;
		}
		
		// Set to queued
		cache.setStatus(uri, CacheItem.CacheState.QUEUED);
		
		// Create the cache directory, if it doesn't yet exist.
		File cacheDirectory = new File(cache.getCachePath());
		// The result is ignored. mkdirs returns false when the directory already exists.
		cacheDirectory.mkdirs();
		
		// Generate a filename for the uri, and store it as the item's path.
		String filename = cache.generateFilename(uri);
		// The path is stored before the intent is built, and TO_PATH reads it back from the cache.
		// This way the downloader writes to the same path the item records.
		cache.setPath(uri, filename);
		
		// Schedule a download.
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		// Add the necessary extras to the download-intent.
		downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", uri);
		downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH", cache.getPath(uri));
		downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", autoplay);
		downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.OVERWRITE", false);
		// reject html responses
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		// A server's HTML page is not stored in the cache as audio.
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.galrimex.via.vallen.kalhonahoo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// start the service
		startService(downloadIntent);
		// true means the request was handed to FileDownloader, not that it finished. The outcome
		// arrives through FileDownloaderReceiver.
		return true;
	}
	
	/**
	 * Broadcasts to the rest of the app that there was an error.
	 */
	final void broadcastError()
	{
		// broadcast with an empty string
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This generic error carries an empty FILE extra.
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts to the rest of the app that a file's status has been changed.
	 * @param uri uri that was changed
	 * @param status the new status
	 */
	final void broadcastStatus(String uri, CacheItem.CacheState status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name string, so renaming a CacheState constant
		// changes what receivers see.
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILE", uri);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns whether the cache has an item for the uri.
	 *
	 * @param uri the uri to check
	 * @return true if the cache has an item for the uri, false otherwise
	 */
	@Override
	public final boolean hasItem(String uri)
	{
		return cache != null ? cache.hasItem(uri) : false;
	}
	
	/**
	 * Checks if an uri has been downloaded and cached.
	 *
	 * @param uri The url of an uri to check for.
	 * @return <code>true</code> If url already exists in the cache.
	 * <code>false</code> If url has not yet been downloaded.
	 */
	@Override
	public final boolean isCached(String uri)
	{
		return cache != null ? cache.isCached(uri) : false;
	}
	
	/**
	 * Gets the status of an uri, or CacheState.NONE if there is no cache.
	 *
	 * @param uri the uri to find the status of
	 * @return the status of the uri
	 */
	@Override
	public final CacheItem.CacheState getStatus(String uri)
	{
		return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
	}
	
	/**
	 * Returns the path of where the uri is cached, or the empty string if
	 * there is no cache.
	 *
	 * @param uri the uri
	 * @return the path of where the uri is cached
	 */
	@Override
	public final String getPath(String uri)
	{
		return cache != null ? cache.getPath(uri) : "";
	}
	
	/**
	 * Returns the filename stored for an uri, or the empty string if there is
	 * no cache.
	 *
	 * @param uri the uri
	 * @return the filename of the uri
	 */
	@Override
	public final String getFilename(String uri)
	{
		return cache != null ? cache.getFilename(uri) : "";
	}
	
	/**
	 * Generates a unique filename for the uri.
	 *
	 * @param uri The url of an uri to generate a unique filename for.
	 * @return A unique filename (whether it currently exists or not).
	 */
	@Override
	public final String generateFilename(String uri)
	{
		return cache != null ? cache.generateFilename(uri) : "";
	}
	
	/**
	 * Loads a cache file from the specified file.
	 * 
	 * @param filename name of the cache file to read
	 */
	final void loadCache(String filename)
	{
		// check the filename
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFilename))
			return;
		// send the message to another thread
		Intent intent = new Intent(this, AudioCacheLoader.class);
		// The guard above drops a request for the file that is already being loaded.
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME", filename);
		// mark as loading
		loading = true;
		// The loader receiver matches results against loadingFilename and ignores results for any
		// other name.
		loadingFilename = filename;
		startService(intent);
		// if that's our pending filename, we can reset pending filename
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}
	
	/**
	 * Sets the filename of the cache to save to and load from, where necessary.
	 *
	 * @param filename filename to load and save the cache from
	 */
	public final void queueLoad(String filename)
	{
		// An empty filename is ignored, and the pending and current filenames are left unchanged.
		if (filename.length() <= 0)
			return;
		
		// if we've never loaded a cache
		if (cachedFilename == null || cachedFilename.length() == 0)
		{	// we can load without saving first
			// No cache file has been loaded yet, so there is nothing to save before loading.
			loadCache(filename);
		}
		else if (!filename.equals(cachedFilename))
		{	// save the existing cache, then load the new one
			// pendingFilename must be set before saveCache, because the saver receiver loads it
			// after SAVED, CANCELLED or ERROR. For example, with cachedFilename "a.dat",
			// queueLoad("b.dat") saves a.dat and then loads b.dat.
			pendingFilename = filename; // set a pending file
			saveCache(cachedFilename);
		}
		else
		{	// reset the pending filename, using saved cache
			// The requested file is the one already in memory, so no load is needed. Any earlier
			// pending load is dropped.
			pendingFilename = "";
		}
	}
	
	/**
	 * Cancels a download, if possible.
	 *
	 * @param uri the uri, whose download to cancel, if possible
	 */
	public final void cancelDownload(String uri)
	{
		if (cache == null || uri == null || uri.length() <= 0)
			return;
		CacheItem.CacheState status = cache.getStatus(uri);
		// Only an item in DOWNLOADING state is sent a CANCEL. Its CANCELLED state is set later,
		// when FileDownloader broadcasts the cancellation.
		if (status != CacheItem.CacheState.QUEUED
			&& status == CacheItem.CacheState.DOWNLOADING)
		{	// only downloading items are cancelled
			Intent downloadIntent = new Intent("com.galrimex.via.vallen.kalhonahoo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", uri);
			startService(downloadIntent);
		}
	}

	/**
	 * Deletes the cached file of an uri.
	 *
	 * @param uri the uri to delete
	 * @return true if deletion process was started, false if otherwise
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if (cache == null || uri == null || uri.length() <= 0)
			return false;
		if (!CacheSettings.isStorageAvailable())
			return false;
		// Uris the cache does not report as cached return false without touching the file system.
		if (!cache.isCached(uri))
			return false;
		final String path = cache.getPath(uri);
		// If there is no path there is nothing to delete, and the call counts as done.
		if (path == null || path.length() <= 0)
			return true;
		// check file and delete, if exists
		File pathFile = new File(path);
		if (pathFile.exists())
		{	// Delete the file in the background.
			// If the delete succeeds, the item stays in the cache but is marked not downloaded and
			// READY. If it fails, the item's state is left as it was and an ERROR broadcast
			// carries the message.
			DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {

				@Override
				public final void onDeleted(boolean ok) {
					if (ok)
					{	// deleted file
						// A service destroyed during the delete has no cache left to update.
						if (cache != null)
						{
							cache.setDownloaded(uri, false); // "file does not exist"
							cache.setStatus(uri, CacheItem.CacheState.READY);
						}
						broadcastDeleted(uri, path);
					}
					else
					{	// didn't delete file
						broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, path));
					}
				}
				
			});
			deleteTask.execute(path);
		}
		else
		{	// file is already gone
			// The file is already gone. The state is the same as after a successful delete, but no
			// DELETED broadcast is sent.
			cache.setDownloaded(uri, false); // "file does not exist"
			cache.setStatus(uri, CacheItem.CacheState.READY);
		}
		// true means deletion was started or was not needed. The result of a background delete
		// arrives later as a DELETED or ERROR broadcast.
		return true;
	}
	
	/**
	 * Broadcasts that a save or load was cancelled.
	 * @param filename filename of the cancelled cache
	 */
	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves cache to a file-location.
	 * 
	 * @param filename filename to save to
	 */
	private void saveCache(String filename)
	{
		// check the filename
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename))
			return;
		// send the message to another thread
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the live cache to be an AudioCacheMap, since the map itself is put
		// into the intent.
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME", filename);
		// mark as saving
		saving = true;
		// The saver receiver matches results against savingFilename. It also makes saveCache skip
		// a second save of the same name while one is running.
		savingFilename = filename;
		startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{	// always rebind
		// Returning true makes the system call onRebind for later binds.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		// Create a cache map, if none
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// listen for file status changes into the cache
		cache.setListener(new CacheListener() {

			@Override
			public final void onStatusChanged(String uri, CacheItem.CacheState status)
			{
				broadcastStatus(uri, status);
				if (listener != null)
					listener.onStatusChanged(uri, status);
			}
			
		});
		// On first create, assign stuff
		if (downloaderReceiver == null)
		{
			// Register for status updates from the file downloader
			IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		// create the save receiver
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				// The saving state is reset only when the receiver is newly registered, so a
				// create that finds the receiver already set leaves a running save alone.
				registerAppReceiver(saverReceiver, saverFilter);
				// start off not saving
				saving = false;
				savingFilename = "";
			}
		}
		// create the load receiver
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.galrimex.via.vallen.kalhonahoo.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.galrimex.via.vallen.kalhonahoo.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, loaderFilter);
				// start off not loading
				loading = false;
				loadingFilename = "";
			}
		}
	}
	
	/**
	 * Registers a receiver for broadcasts sent from within this app.
	 *
	 * @param receiver the receiver to register
	 * @param filter the filter to register it with
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// RECEIVER_NOT_EXPORTED, available from API 33, limits these actions to broadcasts from
		// this app. Older versions have no flag argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Unregister any receivers to be safe
		if (saverReceiver != null)
		{
			// savingFilename is cleared before the final saveCache below, so an earlier save of
			// the same name does not block it. Because the receiver is unregistered first, the
			// result of that final save is not received here.
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// Save the current cache
		saveCache(cachedFilename);
		// remove the listener
		if (cache != null)
			cache.setListener(null);
		// The cache is nulled only after the final save, because saveCache does nothing when the
		// cache is null. From here on, every getter returns its empty fallback.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.START"))
		{	// just making the service
			// START only brings the service up. With START_NOT_STICKY the system does not restart
			// it after it is killed.
			return START_NOT_STICKY;
		}
		if (action.equals("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.galrimex.via.vallen.kalhonahoo_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.galrimex.via.vallen.kalhonahoo_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.SET_ITEM"))
		{	// no action taken
			
		}
		else if (action.equals("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD"))
		{	// download item into the cache
			String uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
			// The OVERWRITE extra is read as the redownload flag.
			boolean redownload = intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
			download(uri, redownload, autoplay);
		}
		else if (action.equals("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Broadcasts that the file was deleted.
	 *
	 * @param uri the uri that was deleted
	 * @param path the path that the uri was cached to
	 */
	final void broadcastDeleted(String uri, String path)
	{
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH", path);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts that the file of an uri could not be deleted, or not downloaded.
	 *
	 * @param uri the uri whose file failed
	 * @param errorMessage the error message to broadcast
	 */
	final void broadcastDeleteError(String uri, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILE", uri);
		sendBroadcast(broadcastIntent);
	}
	
	/** Receives updates about file download status */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
				// Updates for uris the current cache has no item for are dropped, for example
				// after another cache was loaded while a download ran.
				if (uri == null || uri.length() <= 0 || !cache.hasItem(uri))
					return;
				// set downloading status
				String path = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH");
				cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
				// update the listeners
				broadcastDownloading(uri, path);
			}
			if ("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || !cache.hasItem(uri))
					return;
				// mark as downloaded
				String path = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH");
				// The downloaded flag is set before the status, so a listener reacting to
				// DOWNLOADED already sees the flag.
				cache.setDownloaded(uri, true);
				cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
				boolean shouldStartPlaying = intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
				// broadcast
				broadcastDownloaded(uri, path, shouldStartPlaying);
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || !cache.hasItem(uri))
					return;
				cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || !cache.hasItem(uri))
					return;
				cache.setStatus(uri, CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					broadcastDeleteError(uri, errorMessage);
				else
					broadcastError();
			}
		}
		
	}
	
	/**
	 * Broadcasts that a download has started.
	 *
	 * @param uri the uri
	 * @param path the path it is downloaded to
	 */
	final void broadcastDownloading(String uri, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH", path);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts that the download just finished.
	 *
	 * @param uri the uri
	 * @param path the path to where it was downloaded
	 * @param shouldStartPlaying start playing audio once this uri is finished downloading
	 */
	final void broadcastDownloaded(String uri, String path, boolean shouldStartPlaying)
	{
		// Fire off a broadcast about the downloaded item
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH", path);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", shouldStartPlaying);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts an error with the given file extra.
	 *
	 * @param file the value to broadcast as the file extra
	 */
	final void broadcastError(String file)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILE", file);
		sendBroadcast(broadcastIntent);
	}
	
	/** Listens for intents from AudioCacheSaver */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
				// Results for any file other than the one being saved are ignored.
				if (filename == null || !filename.equals(savingFilename))
					return;
				// broadcast that we saved
				broadcastSaved(filename);
				// reset the saving info
				saving = false;
				savingFilename = "";
				// check if we have a pending filename-to-load
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					// need to load the next file
					loadCache(pendingFilename);
					// The pending load runs whatever the save outcome was. The CANCELLED and ERROR
					// branches below do the same, so a failed save still switches caches.
					pendingFilename = "";
				}
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
					return;
				// broadcast that we were cancelled
				broadcastCancelled(filename);
				// reset the saving info
				saving = false;
				savingFilename = "";
				// check if we have a pending filename-to-load
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
					return;
				broadcastError();
				// reset the saving info
				saving = false;
				savingFilename = "";
				// check if we have a pending filename-to-load
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					AudioCacheService.this.loadCache(pendingFilename);
					pendingFilename = "";
				}
			}
		}
		
	}
	
	/**
	 * Broadcasts that a file was saved.
	 * @param filename the filename of the save
	 */
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
	
	/** Listens for intents from AudioCacheLoader */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename))
					return;
				// cachedFilename changes only on LOADED. On a cancelled or failed load, the
				// previous cache and name stay in place.
				cachedFilename = filename;
				// The loaded map replaces the current one wholesale. It arrives without a
				// listener, so one is attached next.
				cache = (AudioCacheMap)intent.getParcelableExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUDIO_CACHE");
				// reset pending filename
				if (filename.equals(pendingFilename))
					pendingFilename = "";
				// listen for file status changes into the cache
				cache.setListener(new CacheListener() {

					@Override
					public final void onStatusChanged(String uri, CacheItem.CacheState status)
					{
						broadcastStatus(uri, status);
						if (listener != null)
							listener.onStatusChanged(uri, status);
					}
					
				});
				// broadcast that we loaded
				broadcastLoaded(filename);
				// reset the loading info
				loading = false;
				loadingFilename = "";
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename))
					return;
				// broadcast that we were cancelled
				broadcastCancelled(filename);
				// reset the loading info
				loading = false;
				loadingFilename = "";
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename))
					return;
				broadcastError();
				// reset the loading info
				loading = false;
				loadingFilename = "";
			}
		}
		
	}
	
	/**
	 * Broadcasts that a file was loaded.
	 *
	 * @param filename the filename of the loaded file
	 */
	private void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
	
}
