/*
 * Loads, expands and saves a single playlist on a background worker, driven by LOAD, EXPAND, SAVE
 * and CANCEL intents, and reports each outcome as a broadcast. The playlist is held in a static
 * field shared by all instances: LOAD fills it from a file, EXPAND rebuilds it from four
 * string-array resources, and SAVE writes it out. So a save finds something to write only after a
 * load or expand has succeeded. Every state change goes through setStatus, which keeps the status
 * both in a field and in SharedPreferences, so the static helpers can read it from any context.
 * Cancellation arrives on the main thread through onStartCommand and sets volatile flags that the
 * worker checks after a load or expand returns.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static com.galrimex.via.vallen.kalhonahoo.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio250782_PlaylistManager extends IntentService {
    public Audio250782_PlaylistManager() {
        // The name passed to the superclass is used to name the worker thread.
        super("Audio250782_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds; a failed or cancelled attempt leaves the previous
     * playlist in place.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads and is young enough, and sets FRESH; otherwise
     * it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
     * sets no status at all. For example, with maxAge 86,400,000 and a stored timestamp 7,200,000
     * behind now, age is 7,200,000, so the load counts as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy, on the main
        // thread, can mark this load cancelled while it runs.
        playlistStore = new Playlist.PlaylistFile();

        if (playlistStore != null) {
            try {
                // Taken before the load, so the time the load itself takes is not added to the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // A cancelled load returns null and leaves the status unchanged, so the caller
                // still sees LOADING. A failed one is ERROR_LOADING.
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed()) )
                {
                    long age = now - playlistStore.timestamp;

                    // A maxAge of zero or less turns off the age check. A negative age, meaning
                    // the stored timestamp is ahead of now, is treated as STALE rather than fresh.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = playlistStore.toPlaylist(this);

                        setStatus(FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when none has been stored. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it moves through SAVING to SAVED and broadcasts the filename, or ends
     * in ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(SAVING);

            // Replaces any load store in the field. Because status is SAVING here, onDestroy
            // leaves this store uncancelled; onStartCommand's cancel does not check status and
            // marks it anyway.
            playlistStore = new Playlist.PlaylistFile(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the broadcast extras, and the preference feeds the static status helpers;
     * the two are written together so they agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so a static getStatus call made after this returns
                // sees the new value; the boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status before calling
     * this. Filename and playlist id are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the field, so callers outside the
     * service can use them. EXPANDING counts as busy for both loading and saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, except while SAVING, so a save in
        // progress is not flagged as cancelled. A pending or running expander is always cancelled.
        if (status != SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The persisted status becomes LOADING before the filename is validated, so
                // isLoadingOrExpanding reports true for the whole attempt.
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel wins even over a load that produced a playlist: that playlist is
                    // discarded and CANCELLED_LOADING is broadcast. The cancelled flag and the
                    // expander's state persist for this service instance, so an earlier cancel
                    // also affects later loads.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A missing or empty filename is reported as ERROR_LOADING, and the error
                    // broadcast then carries no filename if it was null.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from whatever getCurrentPlaylist holds, so a load normally
                // comes first.
                setStatus(EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                String currentPlaylistId = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    currentPlaylistId = playlist.id;

                    // Each resource ID defaults to 0 when absent, so callers are expected to
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving may still be requested;
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion itself
                    // has succeeded.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked once before any resources are read; a cancel that arrives later is
                    // caught only through the expander's own cancelled state.
                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, copies
                            // its description, category, language and version, and builds a new
                            // playlist from the four parallel arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.language = playlist.language;
                                playlistExpander.version = playlist.version;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancel during expand discards the result even if build returned a
                    // playlist, and the previous current playlist stays in place.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saves the expanded playlist, so the status goes from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING. The expanded broadcast has already been
                        // sent whichever way the save ends.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist,filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here so the persisted status shows SAVING even when savePlaylist rejects its
                // arguments and moves straight to ERROR_SAVING.
                setStatus(SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation of the
            // store and expander.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /* +++++ constants +++++ */

    public static final String BROADCAST_ERROR                      = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED          = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED            = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED        = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED             = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_LOAD                          = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE                          = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND                        = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL                        = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.action.CANCEL";

    public static final String EXTRA_STATUS                         = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME                       = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID                    = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS              = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID                   = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                  = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID            = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID             = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING           = "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PREFS_KEY                            = "com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager";
    public static final String PREFS_KEY_STATUS                     = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the product fits in int arithmetic before it is widened
     * to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /* +++++ variables +++++ */

    private static Playlist currentPlaylist = null;

    /**
     * volatile because the worker thread assigns these while the main thread reads them to cancel.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the persisted status for this instance; broadcasts read the status from here.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later LOAD intents in the same instance are
     * reported as cancelled.
     */
    private volatile boolean cancelled      = false;
}
