/*
 * An IntentService that runs three jobs on its worker thread, chosen by the intent action in
 * onHandleIntent: loading a playlist from a file, expanding the current playlist from string-array
 * resources, and saving it. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so the static getStatus helpers can read it from any ContextWrapper, and
 * results go out as broadcasts in the default category. The loaded or expanded playlist is kept in
 * a static field that EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come
 * first. CANCEL acts in onStartCommand on the main thread, before the intent is queued, by
 * flagging and cancelling the running file or expander.
 */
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
 * IntentService que carga, expande y guarda playlists fuera del hilo de la IU.
 * El estado actual se guarda en las preferencias compartidas y los resultados
 * se comunican mediante broadcasts.
 */
public class Audio250777_PlaylistManager 
extends IntentService {
	
	/**
	 * Written by the worker during EXPAND; volatile because onStartCommand and onDestroy read it
	 * on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * Holds the last value given to setStatus; broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio250777_PlaylistManager() {
		super("Audio250777_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only for a finished, uncancelled, recent enough load; otherwise null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or LOADING left unchanged if the load was
	 * cancelled.
	 */
	private Playlist loadFromFile(String filename, long maxLoadAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
		    	// Taken before load, so the time the load itself takes does not count toward the
		    	// age.
		    	long now = System.currentTimeMillis();
				playlistFile.load(Audio250777_PlaylistManager.this, filename);  		
				// A read that fails without an exception is an ERROR_LOADING. A cancelled one leaves
				// the status to the caller.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long loadAge = now - playlistFile.timestamp;
					// With the default one-day maximum of 86400000 ms, a file stamped 90000000 ms
					// before now gives STALE; a timestamp in the future gives a negative age, also
					// STALE; a maximum of zero or less turns the check off.
					if (maxLoadAgeMillis > 0 && (loadAge < 0 || loadAge > maxLoadAgeMillis)) {
						setStatus(PlaylistStatus.STALE);  						
					} else {
						playlist = playlistFile.toPlaylist(Audio250777_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);  
					}								
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, because FileNotFoundException is a subclass
				// and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);  
			} catch (IOException e) {
				e.printStackTrace();		
				setStatus(PlaylistStatus.ERROR_LOADING);  
			}
		}	
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Guarda la playlist en el archivo indicado.
	 * Envía una difusión (broadcast) una vez que haya terminado.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename ends here with an error broadcast that
		// carries no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);  
			broadcastError(filename, null);
		} else {		
			setStatus(PlaylistStatus.SAVING);  
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			} 			
			try {
				playlistFile.save(Audio250777_PlaylistManager.this, filename);
				// SAVED is set before PLAYLIST_SAVED is sent, so a receiver that calls getStatus
				// sees the final state.
				setStatus(PlaylistStatus.SAVED);  
				
				// Envía broadcast
				Intent intent = new Intent();
				intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);	
				intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();				
				setStatus(PlaylistStatus.ERROR_SAVING);  
				broadcastError(filename, null);
			}						
		}		
	}
	
	/**
	 * commit writes synchronously, so the new status is in preferences when this returns.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", theStatus.name()); 
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers call setStatus first, so this reports the status just set.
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
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
	 * name that is not in the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;  
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but only when the service is not saving; a pending
		// or running expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
		   		if (playlistFile.isPending() || playlistFile.isRunning()) {
				    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		   		}
	    	}
		}        
   		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
   		}
		super.onDestroy();
	}

	@Override  // This is separate from anything running on the UI thread!
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.LOAD".equals(action)) {								
				setStatus(PlaylistStatus.LOADING);  				
				String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");  
				// Defaults to one day when the intent gives no maximum age.
				long maxLoadAgeMillis = intent.getLongExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);  
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadFromFile(filename, maxLoadAgeMillis);  
					// The flag, the file and the expander are all checked, so a load that did
					// succeed is still reported as CANCELLED_LOADING if any cancel arrived.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Enviar broadcast
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	 															
								// Set before sending, so receivers that call getCurrentPlaylist
								// get the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);				
								sendBroadcast(broadcastIntent);	
							}		
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS is whatever loadFromFile left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);			
							sendBroadcast(broadcastIntent);
						}
					} else {	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename skips the load entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.EXPAND".equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;	
				String playlistIdOfError = null;
				if (playlistToExpand == null) {
					playlistIdOfError = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdOfError);
				} else {
					playlistIdOfError = playlistToExpand.id;
					// Each id defaults to 0, and getStringArray is called with all four, so the
					// intent must name four string arrays.
					int filesArrayResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename) == false) {
						saveAfterExpanding = intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);						
					}								
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdOfError);	
						return;
					} else {
						if (playlistToExpand != null) {
			    			Resources resources = getResources();
							if (resources != null) {
				    			// The expander gets the id and title, then copies creator, info,
				    			// annotation and image, so the expanded playlist keeps the
				    			// source's metadata.
				    			expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);				
				    			if (expander != null) {
									String[] files = resources.getStringArray(filesArrayResId);
									String[] titles = resources.getStringArray(titlesArrayResId);
									String[] descriptions = resources.getStringArray(descriptionsArrayResId);		
									String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
									expander.creator = playlistToExpand.creator;
									expander.info = playlistToExpand.info;
									expander.annotation = playlistToExpand.annotation;
									expander.image = playlistToExpand.image;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    			}
							}
						}						
					}
					// A cancel that came while the expander ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdOfError);					
					} else {							
						if (expandedPlaylist != null) {
			    			setStatus(PlaylistStatus.EXPANDED);				
							if (expandedPlaylist != null) {
								// Enviar broadcast
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	 															
								setCurrentPlaylist(expandedPlaylist);
								// Unlike the load broadcast, this one carries the playlist id
								// rather than a filename.
								broadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);				
								sendBroadcast(broadcastIntent);	
							}					
			    			// Runs after the expanded broadcast, so status moves EXPANDED, then
			    			// SAVING, then SAVED or ERROR_SAVING.
			    			if (saveAfterExpanding && "".equals(filename) == false) {
			    				savePlaylist(expandedPlaylist, filename);
			    			}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdOfError);
						}
					}
				}
			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.SAVE".equals(action)) {				
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when no current
				// playlist exists or the filename is missing.
				setStatus(PlaylistStatus.SAVING);			
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME"));
			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.CANCEL".equals(action)) {	
				// NON-OP: the work of sending cancel to the respective object is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would only see CANCEL after
			// the running job ends; stopSelf then leads to onDestroy, which cancels once more.
			if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {		
				    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();   
			}
		}
		// The superclass queues every intent, CANCEL included, to onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
