package com.galrimex.via.vallen.kalhonahoo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists. Its status is kept
 * in shared preferences and results are reported through broadcasts.
 */
public class Audio250787_PlaylistManager extends IntentService {

	private static final String TAG = "Audio250787_PlaylistManager";

	// reflects the status of the service
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// loads and saves playlist files
private volatile Playlist.PlaylistFile playlistLoader;

	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;

	// expands the current playlist from resource arrays
private volatile Playlist.PlaylistExpander playlistExpander;

	// set true if loading or expanding is cancelled
private volatile boolean cancelled;

	/**
	 * No args constructor for usage by system.
	 */
	public Audio250787_PlaylistManager() {
		super(TAG);
	}

	/**
	 * Returns the current playlist.
	 * @return Playlist
	 */
	/*package*/ static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the specified playlist file into memory.
	 * @param filename
	 * @param maxAge maximum age in milliseconds; zero or less accepts any age
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null unless the file loads and is young enough. If the loader ends cancelled
		// without an exception, status is left unchanged; if it failed, it is ERROR_LOADING.
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Captured before load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long pAge = now - playlistLoader.timestamp;
					// A negative age (saved time after now) counts as stale unless maxAge is zero
					// or less. Example: maxAge 86400000 with a file saved 90000000 ms ago gives
					// STALE and a null result.
					if (maxAge <= 0 || (pAge >= 0 && pAge <= maxAge)) {
						p = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}  catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns the last stored {@link PlaylistStatus} of the Service.
	 * @param ctx
	 * @return PlaylistStatus
	 */
	/*package*/ static PlaylistStatus getStatus(ContextWrapper ctx) {
		// Returns the persisted status, or UNKNOWN when none was stored. The stored string must be
		// a PlaylistStatus name, or valueOf throws IllegalArgumentException.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		// This preferences name and the "STATUS" key must match setStatus.
		SharedPreferences sp = ctx.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		return retval;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// Reports ERROR_SAVING without touching the loader, so PLAYLIST_SAVED never fires for a
		// null playlist or an empty name.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistLoader means onDestroy's SAVING check is what keeps this save from
		// being marked cancelled.
		playlistLoader = new Playlist.PlaylistFile(p);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the reported status.
	 * @param stat PlaylistStatus
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat; // set in-memory object field
		SharedPreferences sp = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", stat.name());
				// commit() writes synchronously, so a getStatus call made right after sees the new
				// value.
				edit.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast with the current status.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the error status first. Null filename
		// or playlistId leave those extras out.
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Determine whether the service is currently expanding a Playlist.
	 * @return boolean
	 */
	/*package*/ static boolean isExpanding(ContextWrapper ctx) {
		// These read the persisted status, so they reflect the last setStatus even after the
		// service has stopped.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine whether the service is currently loading or expanding a Playlist.
	 * @return boolean
	 */
	/*package*/ static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether service is saving or expanding a playlist.
	 * @return boolean
	 */
	/*package*/ static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; only loads and expansions are cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist p = null;

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				p = null;
				if (fileName != null && !"".equals(fileName)) {
					p = loadPlaylist(fileName, maxAge);

					// Cancellation can arrive during load via onStartCommand, so it is checked
					// again after loading returns.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						// still going
						if (p != null) {
							// broadcast the loaded playlist to any listening receivers
							intent = new Intent();
							intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							if (p != null) {
								// currentPlaylist is replaced only when a load succeeds.
								currentPlaylist = p; // side effect
								intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", fileName);

							}
							sendBroadcast(intent);
						} else { // broadcast error
							intent = new Intent();
							intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS", status.name());
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(intent);
						}
					} else { // cancelled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else { // no file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.EXPAND".equals(action)) { // ACTION: EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a concurrent setPlaylist does not change which playlist is
				// expanded.
				final Playlist base = currentPlaylist;
				if (base != null) {
					String baseId = base.id;
					int filesResId =
							intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
							intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
							intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
							intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding =
							intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A null filename still yields true here. savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (saveAfterExpanding && !"".equals(filename));
					p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						// set up expander
						Resources res = getResources();
						if (res != null) {

							playlistExpander =
									new Playlist.PlaylistExpander(base.id, base.title);
							if (playlistExpander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] names = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] typeIds = res.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the base playlist's owner,
								// creation time, order and flags.
								playlistExpander.ownerId = base.ownerId;
								playlistExpander.createdTime = base.createdTime;
								playlistExpander.sortOrder = base.sortOrder;
								playlistExpander.flags = base.flags;

								p =
										playlistExpander.expand(files, names, descs, typeIds).build();
							} // else error (NOOP)
						}
					} // else error (NOOP)
					// Checked after build because onStartCommand may cancel the expander while it
					// runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (p != null) { // send a status update and return the results
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							intent = new Intent();
							intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p; // side effect
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(intent);
						}
						// Saving follows the EXPANDED broadcast, so status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, filename);
						}
					}
					else { // broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else { // broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		} // else ignore
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, so it can
				// reach work that onHandleIntent is still doing.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
