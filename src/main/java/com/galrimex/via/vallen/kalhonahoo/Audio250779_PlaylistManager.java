/*
 * Runs load, expand and save requests one at a time on the service's worker thread and keeps the
 * result in a static current playlist that other code can read or replace directly. A load reads a
 * file through a PlaylistFile, rejects it when older than a maximum age, and then broadcasts
 * whether it loaded. An expand builds a new playlist from four string-array resources through a
 * PlaylistExpander and can then save it. Each step records a PlaylistStatus in memory and in
 * shared preferences, so the static helpers can query progress from another component. A cancel
 * arrives on the main thread in onStartCommand and flags the service and the running loader or
 * expander, which the worker checks after the work returns.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist on a worker thread and reports
 * the outcome by broadcast. The last status is also kept in shared preferences.
 */
public class Audio250779_PlaylistManager extends IntentService {

	/**
	 * Each action selects a branch of onHandleIntent, except ACTION_CANCEL, which onStartCommand
	 * acts on before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.action.CANCEL";

	/**
	 * The error and not-loaded broadcasts carry EXTRA_STATUS holding the name of the status at the
	 * time they are sent.
	 */
	private static final String BROADCAST_ERROR = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS";
	
	private static final String PREFERENCES_FILENAME = "com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager";
	/**
	 * Holds a PlaylistStatus enum name, which readStatus parses back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; only a successful load or expand replaces it
	 * on the worker thread.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Set only by onStartCommand and never reset, so once a cancel arrives it stays true for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Used for both loading and saving; volatile so that a cancel on the main thread reaches
	 * whichever file operation the worker started last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy that broadcastError and onDestroy read; it starts as UNKNOWN until the first
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets the in-memory status and persists it, so readStatus works from other components.
	 * commit() writes synchronously on this worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, so a broadcast sent right after this call
		// reports the same value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	public Audio250779_PlaylistManager() {
		super("Audio250779_PlaylistManager");
	}
	
	/**
	 * Returns null on cancel, failure, staleness or error. Cancel leaves the status as it was; the
	 * other outcomes set one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) return null;
		try {
			long time = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				pl = null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				// The clock is read before the load, so time spent reading the file does not count
				// toward the age. A negative age, meaning a timestamp later than now, also counts
				// as stale. For example, with a max age of 86,400,000 and a timestamp 90,000,000
				// ms old, the playlist is STALE. A max age of 0 or less turns the check off.
				long age = time - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// Playlist is stale
					setStatus(PlaylistStatus.STALE);
					pl = null;
				}
				else {
					pl = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			pl = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			pl = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and no file
		// is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a cancel during the save targets this writer, while onDestroy
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,  null);
			}
		}
	}
	
	/**
	 * Reports the current in-memory status, so each caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status, which keeps its last value even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress; a running or pending
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 hours, which is 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
				Playlist pl = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					pl = loadPlaylist(filename, maxAgeMillisecs);
					// The result is treated as cancelled if the service flag, the loader or the
					// current expander reports a cancel.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = pl;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// The status here was set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// CANCELLED_LOADING overwrites whatever status loadPlaylist left.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					// The id is captured before expansion so that error broadcasts can name the
					// source playlist.
					String playlistId = pl.id;
					Playlist expanded = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is true and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] tracks = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = pl.description;
								expander.album = pl.album;
								expander.artist = pl.artist;
								expander.coverArt = pl.coverArt;
								// The expander takes its metadata from the current playlist, then
								// combines the four resource arrays and builds the new playlist.
								expanded = expander.expand(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that came while the expander ran is checked before the result, so a
					// cancelled expand never replaces the playlist.
					if ((expander!= null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						// Chaining the save moves the status from EXPANDED to SAVING, then to
						// SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when its input is
				// invalid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can flag work that the worker thread is busy with.
		// The intent is still passed to super and later reaches onHandleIntent, where it does
		// nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// Unlike onDestroy, this marks the loader cancelled even while a save is running.
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any expander that is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
