/*
 * An Android IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome as a broadcast. onHandleIntent dispatches on the intent action. A load
 * reads a file through a temporary PlaylistFile and checks its age. An expand builds a new
 * playlist from resource string arrays, starting from the shared static current playlist. A save
 * writes that current playlist. The status lives in a volatile field and is mirrored to
 * SharedPreferences, so the static helpers can query it from other components. A cancel is caught
 * in onStartCommand on the main thread and sets flags that the worker checks around its steps; an
 * expand needs a prior successful load or setCurrentPlaylist.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250780_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts are built on NAMESPACE while extras use the shorter EXTRA_NAMESPACE,
     * so senders and receivers must use these exact constants and not rebuild the strings.
     */
    protected static final String NAMESPACE = "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager";
    protected static final String EXTRA_NAMESPACE = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager";

    // Broadcast actions
    static final String  BROADCAST_ACTION_ERROR                     = NAMESPACE + ".broadcast.ERROR";
    protected static final   String BROADCAST_ACTION_PLAYLIST_LOADED   = NAMESPACE + ".broadcast.PLAYLIST_LOADED";
    protected static final    String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";
    protected static final   String BROADCAST_ACTION_PLAYLIST_EXPANDED  = NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";
    protected static final   String BROADCAST_ACTION_PLAYLIST_SAVED     = NAMESPACE + ".broadcast.PLAYLIST_SAVED";

    // Intent actions
    static final String		    ACTION_CANCEL                   = NAMESPACE + ".action.CANCEL";
    protected static final	String		    ACTION_EXPAND                    = NAMESPACE + ".action.EXPAND";
    protected static final  String		    ACTION_LOAD                    = NAMESPACE + ".action.LOAD";
    protected static final  String		    ACTION_SAVE                  = NAMESPACE + ".action.SAVE";

    // Intent extras
    protected static final String      EXTRA_STATUS                    = EXTRA_NAMESPACE + ".extra.STATUS";
    protected static final String      EXTRA_FILENAME                  = EXTRA_NAMESPACE + ".extra.FILENAME";
    protected static final String      EXTRA_PLAYLIST_ID               = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";
    protected static final String      EXTRA_MAX_AGE_MILLISECS         = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";
    protected static final String      EXTRA_FILES_RES_ID              = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";
    protected static final String      EXTRA_TITLES_RES_ID             = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
    protected static final String      EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
    protected static final String      EXTRA_TRACK_TYPES_RES_ID        = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
    protected static final String      EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";

    // Defaults
    private static final long     DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 3600 * 1000; // one day

    // Preferences
    static final String PREFS_NAMESPACE     = "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager";
    static final String PREFS_STATUS        = "STATUS";

    /**
     * Static, so it outlives one intent and is shared across them: successful loads and expands
     * replace it, and ACTION_SAVE reads it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent; the worker reads it after a load returns and
     * before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the latest load or save, so a cancel or onDestroy can mark it
     * CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Returns UNKNOWN when nothing is stored yet; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
   		PlaylistStatus result =  PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
   		if (preferences != null && preferences.contains(PREFS_STATUS)) {
   			result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
   		} 
   		return result;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs both isLoading and
     * isSaving return true.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    public Audio250780_PlaylistManager() {
        super(Audio250780_PlaylistManager.class.getSimpleName());
    }

    /**
     * Updates the field first, then writes the preference with the synchronous commit, so the
     * value is on disk before any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is provisional: loadPlaylist replaces it with FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, or leaves it if the read was cancelled.
                setStatus(PlaylistStatus.LOADING);

                final String fname            = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the age check in loadPlaylist.
                final long max_file_age_msecs = intent.getLongExtra(
                     EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if (fname != null && !"".equals(fname)) {
                    Playlist playlist = loadPlaylist(fname, max_file_age_msecs);

                    // Cancellation is checked after loadPlaylist returns and wins even when a
                    // playlist was read, so that playlist is dropped and CANCELLED_LOADING is
                    // reported with the filename.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                       (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fname, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one; the status
                            // stays FRESH as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fname);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // failed to load playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fname);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename never reaches loadPlaylist; a null fname means
                    // the error broadcast carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // expand playlist
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // change which playlist is expanded partway through.
                final Playlist current = currentPlaylist;
                Playlist playlist = null;
                if (current != null) {
                    String playlist_id = current.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fname = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check, so bSave can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean bSave = !"".equals(fname) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the intent here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;

                    } else if (current != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so a cancel or onDestroy can reach the running
                            // expander; id and title go to the constructor, and the other metadata
                            // is copied from the current playlist below.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(files_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] descriptions = r.getStringArray(descriptions_res_id);
                                String[] trackTypes = r.getStringArray(track_types_res_id);
                                expander.description = current.description;
                                expander.copyright = current.copyright;
                                expander.author = current.author;
                                expander.category = current.category;
                                // The four resource arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked again after expand returns because a cancel from the main thread may
                    // land during expansion; this discards a playlist that was already built.
                    if (expander != null && expander.isCancelled()) { // check if expansion was cancelled after expansion has finished
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);

                    } else if (playlist != null) {
                        // Status becomes EXPANDED and the expanded playlist replaces the static
                        // one before its id is broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving runs on the same worker call; savePlaylist sets SAVING, then
                        // SAVED or ERROR_SAVING, so the final status is no longer EXPANDED.
                        if (bSave) {
                            savePlaylist(playlist, fname);
                        }
                    } else { // failed to expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {  // currentPlaylist is null
                    // Expansion needs a current playlist, so this error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    /**
     * The time is taken before the read, and the age is now minus the file's timestamp. Example:
     * with a max of 86,400,000 and a timestamp three hours old, the age is 10,800,000 and the
     * playlist is FRESH. A future timestamp gives a negative age, which is STALE unless the max is
     * zero or less. A cancelled read that has not failed returns null with the status still
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_file_age_millisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistFile();    // temp store
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long file_age_millisecs = now - storage.timestamp;
                    if (max_file_age_millisecs <= 0 ||
                            file_age_millisecs >= 0 && file_age_millisecs <= max_file_age_millisecs) {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String fname) {
        if (playlist == null || fname == null || "".equals(fname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new PlaylistFile wraps the playlist and replaces the field, so onDestroy and
            // cancel see the save's storage.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fname);
                    // SAVED and the saved broadcast follow only a save that returned without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fname);
                    sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fname, null);
                }
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this; filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String fname, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fname != null)
            broadcast.putExtra(EXTRA_FILENAME, fname);
        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// The storage is marked cancelled only when the status is not SAVING, so an unfinished
    	// load is stopped but a save in progress is not.
    	if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is busy; the cancel intent still goes through super
            // and reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
            	if (storage != null) {
            		storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Asks the service to stop, which leads to onDestroy and its cancellation checks.
            	stopSelf();
            }
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
