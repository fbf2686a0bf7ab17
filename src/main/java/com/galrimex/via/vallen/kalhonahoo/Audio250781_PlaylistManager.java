/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. Every state change is written to shared
 * preferences, so other components can poll it through the static query methods. The playlist in
 * use lives in a static field shared by all instances: LOAD or setCurrentPlaylist fills it, EXPAND
 * replaces it with an expanded copy, and SAVE writes it to a file. Cancellation arrives on the
 * main thread through onStartCommand and sets flags that the worker checks after each step.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250781_PlaylistManager extends IntentService
{
	/**
	 * Name of the shared-preferences file that holds the persisted status under
	 * PREFKEY_APP_STATUS.
	 */
	public static final String STATUS_FILENAME = "com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager";
	
	public static final String PREFKEY_APP_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_OK = "com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_OK+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_OK+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_OK+"PLAYLIST_SAVED";
	
	/**
	 * Same prefix string as BROADCAST_PLAYLIST_OK, so success and failure actions differ only by
	 * their suffix.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_OK = "com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_NOT_OK+"PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_NOT_OK = BROADCAST_PLAYLIST_NOT_OK;
	public static final String BROADCAST_ERROR = BROADCAST_NOT_OK+"ERROR";
	
	public static final String EXTRA_STATUS = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The loader and expander are volatile because the worker thread assigns them while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so a playlist loaded by one service instance is still there for EXPAND or SAVE
	 * handled by a later instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read
	 * their EXTRA_STATUS value from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	
	public Audio250781_PlaylistManager()
	{
		super("Audio250781_PlaylistManager");
	}
	
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper aContext)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContext.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if (prefs!=null&&prefs.contains(PREFKEY_APP_STATUS))
		{
			String sStatus = prefs.getString(PREFKEY_APP_STATUS,PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(sStatus);
		}
		return retval;
	}
	
	
	
	/**
	 * The status is written with commit, which is synchronous, so getStatus called right after
	 * this returns the new value.
	 */
	private void setStatus(PlaylistStatus aValue)
	{
		status = aValue;
		SharedPreferences prefs = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null)
			{
				editor.putString(PREFKEY_APP_STATUS, aValue.name());
				editor.commit();
			}
		}
	}
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect on the
	 * running load or expansion instead of waiting in the queue. The cancel intent is still queued
	 * by super, but onHandleIntent has no branch for it. Nothing shown resets cancelled, so later
	 * LOAD or EXPAND intents handled by this instance report cancellation.
	 */
	@Override
	public int onStartCommand(final Intent aIntent, int flags, int startId)
	{
		// Check if intent was cancellation request.
		if (aIntent!=null)
		{
			String action = aIntent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Handle cancellation request.
				cancelled = true;
				if (loader!=null)
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(aIntent, flags, startId);
	}
	
	
	
	/**
	 * While SAVING, the loader is left alone so the save can run to completion.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel playlist loading task if it is loading,
		// unless the playlist is being saved now.
		if (status!=PlaylistStatus.SAVING)
		{
			// A loader that is neither pending nor running is left as it is, so a finished result
			// keeps its state.
			if (loader!=null)
			{
				if (loader.isPending()||loader.isRunning())
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		
		// Cancel playlist expander task if it is expanding.
		if (expander!=null)
		{
			if (expander.isRunning()||expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	
	/**
	 * Status becomes SAVING before the loader is created, so an onDestroy during the write does
	 * not cancel it.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename)
	{
		// Check if arguments are valid.
		if (aPlaylist==null||aFilename==null||"".equals(aFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
		
		// Mark playlist as saving.
		setStatus(PlaylistStatus.SAVING);
		
		// Make a new file object to handle saving
		// the playlist to file.
		loader = new Playlist.PlaylistFile(aPlaylist);
		if (loader==null)
		{
			return;
		}

		// Save playlist.
		try
		{
			// Any IOException from the write, including one for a missing directory, ends in
			// ERROR_SAVING and an error broadcast instead of SAVED.
			loader.save(this, aFilename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast saved playlist file
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}
	
	
	
	/**
	 * Returns the playlist only if the file loads and is fresh. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the load was cancelled.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillis)
	{
		// A fresh loader replaces the previous one, so a later cancel reaches only this load.
		Playlist retval = null;
		
		// Make a new file object to handle loading
		// playlist into data structure.
		loader = new Playlist.PlaylistFile();
		if (loader==null)
		{
			return retval;
		}

		// Set startTime.
		final long startTime = System.currentTimeMillis();
		
		// Load playlist.
		try
		{
			// Get and parse playlist file.
			loader.load(this, aFilename);
			
			// Check if loader was cancelled or failed.
			if (!loader.isCancelled()&&!loader.hasFailed())
			{
				// Check lifetime of saved playlist file.
				long fileAge = startTime - loader.timestamp;
				// A max age of zero or less turns the check off. Example: with a max age of
				// 86,400,000 ms and a file stamped two hours before startTime, fileAge is
				// 7,200,000, so the playlist is FRESH. A timestamp later than startTime gives a
				// negative age and STALE.
				if (aMaxAgeMillis<=0||(fileAge>=0&&fileAge<=aMaxAgeMillis))
				{
					// Retrieve playlist from filedata.
					retval = loader.toPlaylist(this);
					
					// Mark the playlist as fresh.
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					// Mark the playlist as stale.
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// This handler must come before the IOException handler because FileNotFoundException
			// is a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Return playlist to caller.
		return retval;
	}
	

	
	@Override
	protected void onHandleIntent(Intent aIntent)
	{
		if (aIntent!=null)
		{
			Resources resources = null;
			String action = aIntent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day.
				long maxAgeMillis = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename==null||"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result, so even a loaded playlist is thrown away
					// and CANCELLED_LOADING is broadcast.
					if (cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist==null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so a receiver that
						// calls getCurrentPlaylist sees the new one.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a setCurrentPlaylist call during expansion does not
				// change which playlist is expanded.
				Playlist toExpand = currentPlaylist;
				if (toExpand==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Missing resource-id extras default to 0, and the id is passed straight to
				// getStringArray.
				int filesResid = aIntent.getIntExtra(EXTRA_FILES_RESID, 0);
				int titlesResid = aIntent.getIntExtra(EXTRA_TITLES_RESID, 0);
				int descriptionsResid = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				int trackTypesResid = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string blocks saving here. A null filename with the flag set
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename))&&aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				// Checked before any resources are read, so a cancel that came in earlier skips
				// the expansion entirely.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				}
				else
				{
					resources = this.getResources();
					if (resources!=null)
					{
						expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
						if (expander!=null)
						{
							String[] filesArray = resources.getStringArray(filesResid);
							String[] titlesArray = resources.getStringArray(titlesResid);
							String[] descriptionsArray = resources.getStringArray(descriptionsResid);
							String[] trackTypesArray = resources.getStringArray(trackTypesResid);
							// The identity and date fields are copied so the expanded playlist
							// keeps the ones the source had.
							expander.synonymId = toExpand.synonymId;
							expander.sourceUrl = toExpand.sourceUrl;
							expander.dbId = toExpand.dbId;
							expander.dateModifiedUtcMillis = toExpand.dateModifiedUtcMillis;
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// Check if expander was cancelled.
				if (expander!=null&&expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
				}
				// Check if expander operation was successful.
				else if (expandedPlaylist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toExpand.id);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist!=null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one before the broadcast, so a
						// later SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
					{
						// The save runs inside this same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, or sets ERROR_SAVING if no playlist has
				// been stored or no filename was given.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, aIntent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	
	
	/**
	 * EXTRA_STATUS comes from the current status, so every caller sets the failure status before
	 * calling this. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id!=null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	
	/**
	 * EXPANDING counts as loading here, based on the persisted status.
	 */
	static boolean isLoading(ContextWrapper aContext)
	{
		boolean retval = false;
		PlaylistStatus status = getStatus(aContext);
		if (status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING)
		{
			retval = true;
		}
		return retval;
	}
	
	
	
	static boolean isExpanding(ContextWrapper aContext)
	{
		boolean retval = false;
		PlaylistStatus status = getStatus(aContext);
		if (status==PlaylistStatus.EXPANDING)
		{
			retval = true;
		}
		return retval;
	}
	
	
	
	/**
	 * EXPANDING also counts as saving, so this returns true during an expansion whether or not a
	 * save follows.
	 */
	static boolean isSaving(ContextWrapper aContext)
	{
		boolean retval = false;
		PlaylistStatus status = getStatus(aContext);
		if (status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING)
		{
			retval = true;
		}
		return retval;
	}
	
	
	
	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE work on without running a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
