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

/**
 * IntentService runs each queued intent one at a time on a worker thread. Status is also written
 * to shared preferences so that the static is* checks can read it from any thread or context.
 * CANCEL is acted on in onStartCommand, before it is queued.
 */
public class Audio250793_PlaylistManager extends IntentService
{
	// Save a reference to current loaded playlist (if any)
	private static Playlist currentPlaylist = null;

	// Playlist file currently being read or written
	private volatile Playlist.PlaylistFile loader;

	// A playlist can be expanded
	private volatile Playlist.PlaylistExpander expander;

	// Status of playlist manager (accessed by multiple threads)
	private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
	
	// Set once a cancel request has arrived
	private volatile boolean cancelled = false;

	/**
	 * The name given to super is used for the worker thread.
	 */
	public Audio250793_PlaylistManager() {
		super("Audio250793_PlaylistManager");
	}
	
	/**
	 * Return a reference to the last Playlist instance set (if any)
	 *
	 * @return current playlist, or null
	 **/

	static Playlist getCurrentPlaylist() {
		// The reference is static, so it outlives this service instance and a later start sees the
		// playlist set by an earlier one.
		return currentPlaylist;
	}

	/** Read a playlist file, and convert it to a Playlist object.
	 * 
	 * @param playlistFileName	Name of playlist file
	 * @param maxAge			Maximum age in milliseconds (not checked if zero or less)
	 * 
	 * @return	Playlist object containing playlist data, or null
	 * **/
	
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {

		Playlist ret = null;

		// Held in a field so that onDestroy or a CANCEL in onStartCommand can mark this read
		// cancelled while it runs.
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// The time is taken before the read, so the read's own duration does not add to
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancel leaves the status as the caller set it (LOADING), a failure makes it
				// ERROR_LOADING, and null is returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to convert when cancelled or failed
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long diff = now - loader.timestamp;
					// A maxAge of zero or less skips the check. A timestamp in the future (diff <
					// 0) also counts as stale. Example: maxAge 86400000 and diff 90000000 gives
					// STALE and a null result.
					if (maxAge>0 && (diff<0 || diff>maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				// Set thread status to problem reading
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	/** 
	 * Read status flag from shared preferences (allows status to be seen by all threads).
	 * @param context		Context to use to obtain shared preferences
	 * @return				Readable thread status
	 **/
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default status is unknown
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// Get application shared preferences
		SharedPreferences prefs = 
			context.getSharedPreferences
			// Namespace
			(
					"com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager",
					// Private to this application
					Context.MODE_PRIVATE
			);
		
		// Extract status (if set) from shared preferences
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored value must be a PlaylistStatus constant name. Renaming a constant
				// makes an earlier stored name fail in valueOf.
				ret = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		
		// Return thread status as readable enum value
		return ret;
	}

	/** Set static reference to current (ostensibly loaded) playlist.
	 * 
	 * @param playlist	Current playlist
	 */
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Save a playlist to file
	 *
	 * @param	playlist		Playlist to save
	 * @param	playlistFileName	Name of file to save playlist into
	 **/

	private void savePlaylist(Playlist playlist, final String playlistFileName) {
		// An empty name is passed through to the ERROR broadcast; FILENAME is omitted from it only
		// when null.
		if (playlist==null || playlistFileName==null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
					playlistFileName,
					null
			);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so a CANCEL can mark the write cancelled.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);

			// Send broadcast that playlist has been saved to file
			Intent playlistSaved = new Intent();
			playlistSaved.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", playlistFileName);
			sendBroadcast(playlistSaved);
			// Returning here skips the error path below, which is reached only when write throws.
			return;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(
				playlistFileName,
				null
		);
	}

	/** 
	 * Set status flag in shared preferences (allows status to be accessed at any time,
	 * not only during Intent processing)
	 * 
	 * @param status	Readable enum of current status
	 * 
	 **/
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reports this.status, so callers must set
		// the status before broadcasting.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
			"com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager",
			MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is persisted before this method
				// returns.
				editor.commit();
			}
		}
	}
	/**
	 * Broadcast that thread has thrown an error
	 *
	 * @param	playlistFileName		Name of playlist file (if one was passed)
	 * @param	playlistId			Id of playlist (if available)
	**/
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/** Check current thread status as persisted in shared preferences space.
	 *
	 * @param context	Context through which to access shared preferences
	 *
	 * @return			TRUE if playlist is currently expanding
	 */
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check current or last-completed thread status as persisted in shared preferences space.
	 *
	 * @param context	Context through which to access shared preferences
	 *
	 * @return TRUE if playlist is currently loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading as well.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Check current thread status as persisted in shared preferences space.
	 *
	 * @param context	Context through which to access shared preferences
	 * @return 			TRUE if playlist is currently saving or expanding
	 */
	
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving because an expansion may end with a save.
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A write in progress is left to finish here. A CANCEL through onStartCommand still marks
		// it cancelled, whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (
					loader != null &&
							(loader.isPending() || loader.isRunning())
					) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (
				expander != null &&
						(expander.isRunning() || expander.isPending())
				) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** Responds to Intent actions:
	 * <ul>
	 * <li>action LOAD: loads the playlist file named by extra FILENAME, unless it is older
	 * 		than extra MAX_AGE_MILLISECS (default one day). Broadcasts PLAYLIST_LOADED
	 * 		(extra FILENAME) or PLAYLIST_NOT_LOADED (extras STATUS and FILENAME).
	 * <li>action EXPAND: expands the current playlist with the string arrays given by
	 * 		FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID, then
	 * 		broadcasts PLAYLIST_EXPANDED (extra PLAYLIST_ID). If SAVE_AFTER_EXPANDING is set,
	 * 		the expanded playlist is saved to FILENAME.
	 * <li>action SAVE: saves the current playlist to FILENAME and broadcasts PLAYLIST_SAVED.
	 * <li>action CANCEL: handled in onStartCommand.
	 * </ul>
	 * Failures and cancellations broadcast ERROR with extra STATUS, and FILENAME or
	 * PLAYLIST_ID where available.
	 * 
	 * @param intent	Intent with detail of what to do
	 **/

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)	{
			return;
		}
		// Set action name from intent
		String action = intent.getAction();
		
		if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is persisted before the file name is checked, so isLoading reports true for
			// the whole read.
			setStatus(PlaylistStatus.LOADING);
			
			// Extract file name from intent
			String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
			
			// Get cache max age (defaults to one day)
			long cacheMaxAge = intent.getLongExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// Playlist to be loaded
			Playlist playlist = null;
			
			// Must have filename to do any reading
			if (filename!=null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, cacheMaxAge);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(
					filename,
					null
				);
				return;
			}

			// If thread, loader and expander have not been cancelled
			if (!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				// If a playlist was loaded
				if (playlist != null) {
					if (playlist != null) {
						// broadcast event saying so
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only by a fresh, uncancelled load.
						setCurrentPlaylist(playlist);
						playlistLoaded.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistLoaded);
					}
				} else {
					// have not loaded a playlist...broadcast event saying so
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoaded.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoaded.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistNotLoaded);
				}
			}
			else {
				// Cancellation is checked after the load, so a playlist that finished loading is
				// discarded and not made current. The cancelled flag is only ever set to true, so
				// it also applies to later LOAD and EXPAND intents handled by this instance.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();

			// Playlist must be available for it to be expanded
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
					null,
					null
				);
				return;
			}

			// The original id is kept so that error broadcasts can name the playlist even when
			// expanded is null.
			String playlistId = playlist.id;

			// Extract res ids
			int fileResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", 0);
			int titleResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typeResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// Get filename (and save after expanding flag) to know where to save playlist
			String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
			// A null FILENAME passes this test, because "".equals(null) is false. savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra(
							"com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							// Defaults to false
							false
					)
			);

			Playlist expanded = null;

			// If cancel status was set

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(
						null,
						playlist.id
				);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();

				// Must have resources from which to expand
				if (res != null) {
					String fileResXRef[] = null;
					String titleResXRef[] = null;
					String descrResXRef[] = null;
					String typeResXRef[] = null;
					// The expander is stored in the field before expanding, so CANCEL and
					// onDestroy can reach it mid-expansion.
					expander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.title
					);
					if (expander != null) {

						// arrays of string resources
						fileResXRef = res.getStringArray(fileResId);
						titleResXRef = res.getStringArray(titleResId);
						descrResXRef = res.getStringArray(descrResId);
						typeResXRef = res.getStringArray(typeResId);

						// Copy playlist properties to expander
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.author	= playlist.author;
						expander.cover 	= playlist.cover;

						expanded = expander
								// Expand from resource arrays
								.expand(
										// Array of file names
										fileResXRef,
										// Array of titles
										titleResXRef,
										// Array of descriptions
										descrResXRef,
										// Array of track types
										typeResXRef

								)
								// Convert result into a Playlist
								.build();
					}
				}
			}

			// A cancel during the expansion is checked before the null result, so a cancelled
			// expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(
						null,
						playlistId
				);
			}
			else if (expanded == null) {
				// Expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				if (expanded!=null) {
					// Broadcast that playlist has been expanded
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// Expanded playlist becomes the current one
					setCurrentPlaylist(expanded);
					playlistExpanded.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(playlistExpanded);

					// Should we also save this expanded playlist?
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
			}
		}
		else if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME")
			);
		}
		else if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * CANCEL is handled here so it takes effect at once instead of waiting behind queued intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel requests are handled at once, not queued
		if (
			intent != null && 
			"com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.CANCEL".equals(intent.getAction())
		) {
			// Set cancel status
			cancelled = true;
			
			// And cancel any loading / expanding / saving
			// anything which can be cancelled, even with
			// onDestroy not being called
			
			if (loader != null) {
				loader.state =
					Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start id stops the service even if starts are pending.
			// IntentService then quits its looper, so queued intents are not handled.
			stopSelf();
		}
		
		// Every intent, CANCEL included, is still queued. onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
