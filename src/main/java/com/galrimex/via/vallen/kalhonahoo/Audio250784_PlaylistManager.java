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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio250784_PlaylistManager extends IntentService {
    /**
     * The playlist currently held in memory.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The object loading or saving the playlist.
     */
    private volatile Playlist.PlaylistFile loader = null;

    /**
     * The object expanding the playlist.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Whether the operation was canceled.
     */
    private volatile boolean cancelled = false;

    /**
     * The current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is used for the worker thread. Intents are handled one at a time on that thread, in
     * the order they arrive.
     */
    public Audio250784_PlaylistManager() {
        super("Audio250784_PlaylistManager");
    }

    /**
     * Returns the playlist currently held in memory.
     *
     * @return Playlist object.
     */
    static Playlist getPlaylist() {
        // Static, so every service instance and every caller in the process shares one playlist.
        // It outlives onDestroy.
        return currentPlaylist;
    }


    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is young enough. On
     * cancel or failure the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Start a playlist loader.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Load and parse the file, keeping the last modification time
                // so we can check the age of the playlist file.
                long now = System.currentTimeMillis();
                // The clock is read before loading, so the time the load takes does not count
                // toward the file's age.
                loader.load(this, filename);

                // Valid status?
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel is left to the caller; a failed read is an error.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                        // Does it qualify?
                        long fileAge = now - loader.timestamp;
                        // A maxAge of 0 or less turns the age check off. A negative age, meaning a
                        // modification time in the future, counts as stale. Example: with maxAge
                        // 86400000 and a file modified 25 hours ago, fileAge is 90000000, so the
                        // status is STALE and the result is null.
                        if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error. The caller sends PLAYLIST_NOT_LOADED carrying
                // this NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // All done.
        return playlist;
    }

    /**
     * Returns the status of the last background operation.
     *
     * @param context
     * @return Status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The status is kept in preferences so other components can read it through these static
        // methods. The file name must match setStatus. The stored text must be a PlaylistStatus name,
        // or valueOf throws IllegalArgumentException. If nothing was ever stored, UNKNOWN is
        // returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read from preferences.
        SharedPreferences mPrefs = context.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager", Context.MODE_PRIVATE);
        if (mPrefs != null) {
            if (mPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        // Done.
        return status;
    }

    /**
     * Returns whether a playlist is currently being expanded.
     *
     * @param context
     * @return true if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING is also reported by isLoading and isSaving.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether a playlist is currently being loaded or expanded.
     *
     * @param context
     * @return true if loading, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        // Read from preferences.
        PlaylistStatus status = readStatus(context);

        // Done.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether a playlist is currently being saved or expanded.
     *
     * @param context
     * @return true if saving, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expand request may end in a save.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the playlist currently held in memory.
     *
     * @param playlist Playlist object.
     */
    static void setPlaylist(Playlist playlist) {
        // In this class the service calls this only after a successful load or expand.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast
     * without a playlist id. SAVED is set only when save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save or broadcast an error?
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                // The status remains set to SAVING.
            } else {
                try {
                    loader.save(this, filename);

                    // Something saved OK.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved.
                    Intent mBroadcastIntent = new Intent();
                    mBroadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(mBroadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is kept both in the field, which onDestroy and broadcastError read, and in
     * preferences, which readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store in preferences.
        SharedPreferences mPrefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager", Context.MODE_PRIVATE);
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit rather than apply blocks until the value is stored. Every broadcast sent
                // after setStatus therefore finds the new status in preferences.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel loading unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // A running save is left to finish. Only a load is switched to immediate cancel.
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // Cancel expanding.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The STATUS extra is the current status, so callers set the status first. FILENAME and
     * PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent mBroadcastIntent = new Intent();
        mBroadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.ERROR");
        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(mBroadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Start an asynchronous load.
            if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are checked, so readers see it even for a
                // request that ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                // Unpack parameters.
                final String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
                // The default is one day. Pass 0 or a negative value to
                // accept a file of any age.
                final long maxAge = intent.getLongExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // Attempt to load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancelled?
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // A cancel wins over a loaded playlist. A playlist that finished loading
                        // after CANCEL is dropped and never published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Broadcast if it was loaded.
                    else if (playlist != null) {
                        Intent mBroadcastIntent = new Intent();
                        mBroadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers calling
                        // getPlaylist see it.
                        setPlaylist(playlist);
                        mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(mBroadcastIntent);
                    }
                    // Broadcast that no new playlist was found.
                    else {
                        Intent mBroadcastIntent = new Intent();
                        mBroadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the status loadPlaylist set, such as
                        // STALE or NOT_FOUND.
                        mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS", status.name());
                        mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(mBroadcastIntent);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Unpack the previous playlist.
                Playlist previousPlaylist = getPlaylist();
                // Expanding works on the playlist held in memory. With none loaded,
                // ERROR_EXPANDING is broadcast with no filename or id.
                if (previousPlaylist != null) {
                    String previousPlaylistId = previousPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Unpack parameters.
                    int filesResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null one still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Cancelled?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else if (previousPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand a new playlist as a source in memory.
                            expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it midway.
                            if (expander != null) {
                                String[] newFiles = resources.getStringArray(filesResId);
                                String[] newTitles = resources.getStringArray(titlesResId);
                                String[] newDescriptions = resources.getStringArray(descriptionsResId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResId);

                                // Carry over the previous playlist's dates and times.
                                expander.createdDate = previousPlaylist.createdDate;
                                expander.modifiedDate = previousPlaylist.modifiedDate;
                                expander.createdTime = previousPlaylist.createdTime;
                                expander.modifiedTime = previousPlaylist.modifiedTime;

                                // Expand the playlist.
                                expandedPlaylist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                                expandedPlaylist = (expandedPlaylist != null) ? expandedPlaylist.finish() : null;
                            }
                        }
                    }

                    // Cancelled or error?
                    if (expander != null && expander.isCancelled()) {
                        // This is checked before the null test, so a cancelled expansion reports
                        // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                    // Broadcast if it was expanded.
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast that the playlist has been expanded.
                        if (expandedPlaylist != null) {
                            Intent mBroadcastIntent = new Intent();
                            mBroadcastIntent.setAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers see the
                            // expanded playlist.
                            setPlaylist(expandedPlaylist);
                            mBroadcastIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(mBroadcastIntent);
                        }

                        // Save the playlist?
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                // Nothing to expand.
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever playlist is in memory. If there is none, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Unpack parameters.
                String filename = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME");

                // Save the playlist.
                savePlaylist(getPlaylist(), filename);
            } else if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel action here so it really cancels the parsing operation.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // reaches a request still running in onHandleIntent. This is why these fields are
                // volatile. cancelled is never reset, so it stays true for the rest of this
                // instance's life.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                // Cancel the expander.
                if (expander != null) {
                    expander.cancel();
                }

                // Make sure the service goes away.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the super call, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
