/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome by broadcast. A LOAD reads a PlaylistFile, rejects it by timestamp if it is
 * too old, and publishes the result as the static current playlist. An EXPAND builds a new
 * playlist from the current one plus four string-array resources, republishes it and can chain
 * into a save, while a SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in this instance and in private shared preferences, so static helpers can report
 * progress without a running service. Cancel requests are caught in onStartCommand on the main
 * thread and reach the busy worker through volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and saving in a background thread.
 * 
 * @see com.galrimex.via.vallen.kalhonahoo.Playlist
 */
public class Audio250790_PlaylistManager extends IntentService {

    /** Defines the types of requests that can be sent to {@link Audio250790_PlaylistManager} to be executed asynchronously
     */
    private static final String ACTION_CANCEL = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.action.CANCEL";
    /**
     * Reads the filename extra and an optional max-age extra, which defaults to
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String ACTION_LOAD = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.action.LOAD";
    /**
     * Expands the current playlist using four string-array resource ids from the extras, and saves
     * it afterwards when the save flag and a filename are given.
     */
    private static final String ACTION_EXPAND = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.action.EXPAND";
    /**
     * Writes the current playlist to the file named in the filename extra.
     */
    public static final String ACTION_SAVE = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.action.SAVE";
    
    /** Defines the types of notifications that can be sent from {@link Audio250790_PlaylistManager} to be broadcast to clients
     * when asynchronous work has completed.
     */
    public static final String BROADCAST_ERROR = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.ERROR";
    /**
     * Carries only the filename; receivers fetch the playlist itself through getCurrentPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the filename and, in the status extra, the reason loading stopped.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the id of the new playlist, which is now the current playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent only after the write succeeded, carrying the filename.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /** The current playlist to be used for expanding, saving, or broadcasting after loading has completed.
     */
    private static Playlist currentPlaylist;
    
    /** The current status of asynchronous work. It is also kept in shared preferences so it can be read without a running instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Flag for cancel requests
     */
    private volatile boolean cancelled;

    /** Workers of the current request, kept so that they can be cancelled
     */
    private volatile Playlist.PlaylistExpander  playlistExpander;
    /**
     * Holds the PlaylistFile of the running load or save; onStartCommand and onDestroy read it
     * from the main thread to mark it CANCELLED, which is why it is volatile.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio250790_PlaylistManager() {
        super("Audio250790_PlaylistManager");
    }
    
    /**
     * Returns the playlist most recently loaded, expanded or set, shared by all instances because
     * it is static; it is null until one of those happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Loads a playlist from the given file unless it is older than maxAgeMillisecs
     * @param filename
     * @param maxAgeMillisecs
     * @return Playlist deserialized from given file, or null if unable
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null when the file is stale, missing, failed or cancelled, so the caller tells
        // these apart only by the status left behind.
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // Taken before the read starts, so the age is measured from the moment loading
                // began.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // On a cancelled header read, null is returned and the status is left as the
                // caller set it. A failed one is ERROR_LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()){
                    // Example: now 10,000, stored timestamp 4,000, so age is 6,000; with a maximum
                    // of 5,000 the file is STALE and null is returned.
                    long age = (now - this.playlistLoader.timestamp);
                    // A maximum of zero or less turns the age check off, and a negative age,
                    // meaning a timestamp later than now, also counts as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }else {
                        // The only path that builds a Playlist, so FRESH always comes with a
                        // non-null result.
                        playlist = this.playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it; a missing file is reported as NOT_FOUND rather than as a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any component without a service instance; it
     * returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sPrefs = context.getSharedPreferences(
            NAME_SHARED_PREFERENCES, MODE_PRIVATE
        );
        if (sPrefs != null && sPrefs.contains(KEY_STATUS)) {
            // Enum.valueOf throws on a name that is not a constant, so renaming or removing a
            // PlaylistStatus constant breaks a status stored earlier.
            result = PlaylistStatus.valueOf(sPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on, without a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to the given file and broadcasts the result
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename){
        // An empty or null filename or a null playlist is rejected before any file access, and the
        // error broadcast then carries no filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }else {
            setStatus(PlaylistStatus.SAVING);
            // The PlaylistFile is stored in the shared field so onDestroy can tell that a write is
            // in progress; onDestroy skips cancelling it while the status is SAVING.
            if ((this.playlistLoader = new Playlist.PlaylistFile(playlist)) != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that queries isSaving
                    // already sees the save as finished.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio250790_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    sendBroadcast(broadcast);
                }catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Stores the status in this instance and in shared preferences
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sPrefs = getSharedPreferences(
                NAME_SHARED_PREFERENCES, MODE_PRIVATE
            );
        if (sPrefs != null) {
            SharedPreferences.Editor sPrefsEdit = sPrefs.edit();
            if (sPrefsEdit != null) {
                sPrefsEdit.putString(KEY_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before setStatus returns and before any broadcast that follows.
                sPrefsEdit.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error carrying the current status
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        // Uses the instance status as the error reason, so every caller sets the status before
        // calling this.
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio250790_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    /**
     * Like the two helpers below, it reads shared preferences, so it reflects the last stored
     * status even if the service is no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio250790_PlaylistManager.loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        // Returns true for both LOADING and EXPANDING.
        PlaylistStatus status = Audio250790_PlaylistManager.loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        // Returns true for SAVING and also for EXPANDING, since an expand can chain into a save.
        PlaylistStatus status = Audio250790_PlaylistManager.loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running save is left alone; only a load that is still running or pending is marked
        // CANCELLED when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            // Cancel unfinished loading
            if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
                this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        } 
        if (this.playlistExpander != null) {
            // Cancel unfinished expanding
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored; otherwise exactly one action branch runs per intent, in the
        // order the intents were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio250790_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                // Without the extra the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms,
                // which still fits in int arithmetic.
                final long maxAge = intent.getLongExtra(Audio250790_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio250790_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // Load playlist from given filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }else {
                    // loadPlaylist leaves STALE, FRESH, NOT_FOUND or ERROR_LOADING in the status,
                    // which the NOT_LOADED broadcast below reports.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive during the read, so the flag, the loader and any
                    // expander left from an earlier request are all checked after it returns.
                    if (!this.cancelled &&
                        (this.playlistLoader == null || !this.playlistLoader.isCancelled()) &&
                        (this.playlistExpander == null || !this.playlistExpander.isCancelled())
                       ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast PLAYLIST_LOADED
                                final Intent broadcast = new Intent();
                                broadcast.setAction(Audio250790_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make loaded playlist globally accessible
                                Audio250790_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }else {
                            // Broadcast PLAYLIST_NOT_LOADED with the reason in the status extra
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio250790_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }else {
                        // This replaces whatever status loadPlaylist left, so receivers see the
                        // cancellation instead of the load result.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expansion starts from the current playlist, so a LOAD or setCurrentPlaylist
                // must have happened earlier.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audio250790_PlaylistManager.currentPlaylist;
                if (playlistToExpand != null) {
                    final int titlesResId, filesToExpandResId, descriptionsResId, trackTypesResId;
                    final boolean saveAfterExpanding;
                    final String filenameToSave;
                    // A missing extra reads as 0, which is not a valid resource id, so all four
                    // ids must be supplied as string-array resources.
                    filesToExpandResId = intent.getIntExtra(Audio250790_PlaylistManager.EXTRA_PLAYLIST_FILES_RESID, 0);
                    titlesResId = intent.getIntExtra(Audio250790_PlaylistManager.EXTRA_PLAYLIST_TITLES_RESID, 0);
                    descriptionsResId = intent.getIntExtra(Audio250790_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RESID, 0);
                    trackTypesResId = intent.getIntExtra(Audio250790_PlaylistManager.EXTRA_PLAYLIST_TRACKTYPES_RESID, 0);
                    filenameToSave = intent.getStringExtra(Audio250790_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                    // Example: a filename "a.pls" with the flag true gives true, and an empty
                    // filename always gives false; a missing filename is null, which passes the
                    // empty check, so savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filenameToSave) && intent.getBooleanExtra(Audio250790_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that arrived before this request started is honoured here without
                    // touching the resources.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it from
                            // the main thread while expand is running.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesToExpandResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.defaultTitle = playlistToExpand.defaultTitle; // default title
                                playlistExpander.defaultDescription = playlistToExpand.defaultDescription; // default description
                                playlistExpander.defaultTrackType = playlistToExpand.defaultTrackType; // default track-type
                                playlistExpander.defaultMaxAge = playlistToExpand.defaultMaxAge; // default max-age
                                // The defaults copied just above fill in entries the resource
                                // arrays leave open; the result is a new playlist, not the current
                                // one changed in place.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel during expansion may still
                    // yield a built playlist, which is then discarded.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio250790_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make expanded playlist globally accessible
                            Audio250790_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread right after the EXPANDED
                        // broadcast, so the status goes from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameToSave);
                        }
                    }else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                } else {
                    // No current playlist exists, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; the status is set here so isSaving already
                // reports true while the filename is read.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio250790_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Audio250790_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            }else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    // Cancel requests are handled here, before they wait in the work queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it reaches a request the worker
        // is busy with instead of waiting behind it.
        if ((intent != null) && Audio250790_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stops the service once the flags are set.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Default maximum age of a saved playlist, in milliseconds */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);
    
    /* SharedPreference names and keys */
    private static final String NAME_SHARED_PREFERENCES =
        "com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(), which loadStatus parses back.
     */
    private static final String KEY_STATUS = "STATUS";
    
    /** Action Extra keys */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used both as a request extra and as a broadcast extra, so the filename a receiver sees
     * matches the one it sent.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME";
    /**
     * The value must be a string-array resource id; the same holds for the three keys below.
     */
    private static final String EXTRA_PLAYLIST_FILES_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACKTYPES_RESID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** Broadcast Extra keys */
    private static final String EXTRA_STATUS = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS";
    /**
     * Set on EXPANDED broadcasts and on expand errors when a current playlist existed.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID";
}
