/*
 * Runs a playlist screen for one set of audio tracks. It lists the tracks in a RecyclerView,
 * drives playback through a bound AudioService, and mirrors the service's state back into a seek
 * bar, time labels, a title and play/pause buttons. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop saves, unbinds and unregisters them,
 * so service and broadcast callbacks arrive only between those two calls. The playlist is built
 * straight from resource arrays in onCreate or, when expandable, comes from
 * Audio250782_PlaylistManager, which hands it over through a static current-playlist slot and
 * reports results by broadcast. A background CacheSyncTask reconciles cache entries with files on
 * disk and with playback state, and context-menu actions set tracks as system sounds, share them,
 * manage downloads or fetch track info into dialogs 3 and 2.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu callback. A tapped row therefore reaches onItemClick, and a row's context menu is
 * built in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Audio250782 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    /* Static stuff */

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable is its only user here and passes
     * the "material" key to it.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Yields "audio_event": the literal is lowercased and given the "_event" suffix. It is called
     * next to getActivityTitleForAnalytics on play, download and refresh actions.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /* Instance stuff */

    int appNameId = -1;
    /**
     * Set from a palette swatch in onToolbarSwatchReady and applied as the background of the
     * music_controls bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Both hold a pending set-as-sound request while a permission dialog or the write-settings
     * screen is up. The code is 1, 2 or 3 for ringtone, notification or alarm, and the index is the
     * playlist index of the track. Every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart, so STREAM only holds before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * onSaveInstanceState, and compared against R.string.no_track when playback stops or the
     * now-playing text changes.
     */
    private String statusText;
    /**
     * Starting values only: applyToolbarColors(-1) at the end of onCreate replaces both from the
     * toolbar theme, and onToolbarSwatchReady can replace them again. textColor marks the main
     * controls and any active indicator, and iconColor marks the shuffle and repeat indicators
     * while they are off.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Captured once in onCreate from the default display's rotation; -1 means it has not been read
     * yet.
     */
    private int displayRotation = -1;

    /**
     * Connection callbacks for AudioService. On connect it updates the seek bar, starts the paused
     * blink, reconciles the activity's playlist with the service's, runs any pending auto-play and
     * refreshes both mode icons, in that order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef supplies the AudioService
            // instance that the activity then calls directly, without going through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handover below, so it compares against the activity's
            // playlist as it stood when the bind completed.
            updateSeekBar();

            // A service that is already paused when the activity attaches makes the current-time
            // label blink at once, the same as a Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist. Its error count is
                // reset and auto-resume is turned off, the same reset that playTrack and the play
                // button perform.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When both describe the same playlist, the activity switches to the service's
                    // own instance. Index and state changes the service makes then show in the
                    // adapter without copying. A different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Consumed either here or in refreshAdapter, whichever first has both a playlist
                // and a service. Unlike refreshAdapter, this path plays track 0 without checking
                // the service state.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are refreshed from the stored modes even when playlist is null, so they
            // match the preferences as soon as the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound changes. audioService keeps the old reference and serviceBinding stays
        // as it was, so onStart does not bind again until onStop has cleared both flags.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each connection queues a load of AUDIO_CACHE_FILENAME and starts a new CacheSyncTask. The
     * task's activity field is assigned before execute so doInBackground can reach this activity's
     * playlist and services.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueLoad(AUDIO_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio250782.this;
            cacheSyncTask.execute();
        }

        // Clearing cacheBound lets the next onStart bind the cache service again.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each run swaps currentTimeView between visible and invisible. blinkOn starts false, so the
     * first tick hides the time, the second shows it, and so on. The Preparing, Playing and
     * Stopped handlers stop the controller and force the view visible so it is not left hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and copies it into the seek bar and the
     * current-time label; the first run is posted by updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 means none is known. ProgressBar clamps the negative
                        // value to its minimum, so the bar shows empty while the label reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself once a second only while the service is playing. After a
                    // pause or stop the loop ends, and updateSeekBar has to start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Name of the cache list that AudioCacheService is asked to load each time the cache
     * connection is made.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio250782_cache.dat";

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind already
     * requested, so onStart and playTrack don't issue a second bindService while the first is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService. It is therefore true as soon as the bind is accepted,
     * before onServiceConnected runs, and false again after onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
     * in onContextItemSelected; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When on, the share item is pinned to the toolbar with its icon; when off, it is removed from
     * the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * True when the track resources call for the playlist manager. It decides whether onRestart
     * reloads and onStop saves the playlist, and it is restored from saved state after rotation.
     */
    private boolean playlistExpandable;
    /**
     * Starts false in onCreate. onServiceConnected or refreshAdapter clears it after acting on it,
     * so auto-play happens at most once per request.
     */
    private boolean pendingAutoPlay;
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread. It posts dialog changes from the track-info
     * callbacks and failure paths back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is not wanted. showRefreshAction puts a spinner view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
     * both showRefreshAction and hideRefreshAction clear it. The value is saved across
     * configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists in
     * onCreate and saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * May be swapped for the service's instance in onServiceConnected, or replaced by a loaded or
     * expanded playlist from the manager's broadcasts.
     */
    private Playlist playlist;
    private CacheConnection cacheConnection;
    /**
     * The views below are looked up lazily. onStop nulls seekBar and trackTitleView so they are
     * fetched again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop; a new task is created each time the cache service connects.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background pass over the playlist that unmarks cached entries whose files are gone or whose
     * caching is off, starts queued auto-downloads, and aligns cache states with what AudioService
     * is doing. It returns whether anything changed, and onPostExecute redraws the list only in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio250782 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set by every cache write in either loop; it becomes the task's result.
            boolean update = false;

            // Nothing is checked unless both the playlist and a bound cache service exist;
            // otherwise the task returns false and the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Whether we're playing the current playlist or not will be used below.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // If we're playing the current playlist, get an item for the current track to
                    // be used for a comparison below within the loop.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once. The loop also checks isCancelled on each pass, so the
                    // cancel(true) in onStop ends it early.
                    int size = activity.playlist.size();
                    for (int i = 0; !isCancelled() && i < size; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Whether this item is the current item or not will be used below.
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            // Tracks without a cache entry skip the cleanup and queue handling but
                            // still reach the state sync below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Stays false when caching is off or the URI is empty, which
                                    // forces the entry to be unmarked below. Example: caching on,
                                    // entry marked downloaded, file deleted from disk: exists()
                                    // returns false, setDownloaded(uri, false) runs and update
                                    // becomes true.
                                    boolean fileExists = false;
                                    if (cachingEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        String filePath = activity.audioCacheService.getPath(uri);
                                        File cacheFile = new File(filePath);
                                        fileExists = cacheFile.exists();
                                    }

                                    // An entry stays marked cached only when cachingEnabled is
                                    // on and its file exists on disk.
                                    if (!cachingEnabled || !fileExists) {
                                        // Drop the item from the cache list.
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        update = true;
                                    }
                                }

                                // Read from the CacheItem fetched before any setDownloaded call
                                // made in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started here only when the auto-download
                                // setting is on. Live streams and non-downloadable items stay
                                // queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download without playing it afterwards.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // The two false flags match the cache menu's
                                        // download-without-playing entry.
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // If the item is marked as playing or streaming but this
                                    // isn't the currently playing track, reset state to "stopped".
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // Clears a PLAYING or STREAMING state left on another
                                        // track so that only the service's current item keeps one.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // See if the item state needs to be synchronized with the service.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Playing takes precedence over paused, and streaming versus local
                                // playback chooses STREAMING or PLAYING. A stopped service changes
                                // nothing here. Each status written sets update, so the current
                                // track triggers a redraw on every pass while it plays or is
                                // paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // The service isn't available to sync with, but the cache list can still be
                    // cleaned up.
                    int size = activity.playlist.size();
                    // Same cleanup as the first loop, but without the queue handling or the
                    // playing and streaming state changes, since there is no service to compare
                    // with.
                    for (int i = 0; !isCancelled() && i < size; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        String filePath = activity.audioCacheService.getPath(uri);
                                        File cacheFile = new File(filePath);
                                        fileExists = cacheFile.exists();
                                    }

                                    if (!cachingEnabled || !fileExists) {
                                        // Drop the item from the cache list.
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // The boxed result is delivered to onPostExecute on the main thread.
            return new Boolean(update);
        }

        /**
         * Runs on the main thread. Only a changed cache list causes a full notifyDataSetChanged on
         * the activity's adapter.
         */
        @Override
        protected final void onPostExecute(Boolean update) {
            if (!isCancelled()) {
                if (update && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancellation leaves the list untouched; the next cache connection starts a new sync.
         */
        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * A null TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE reports a device
     * without telephony. That result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneCapable = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return phoneCapable;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and the Stopped
        // check in AudioServiceReceiver see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share text for an item, wrapped in R.string.listening_to. A null item, or one
     * with no title and no URI, yields "".
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)",
        // and a web link then adds a space and its URI. An item with only a URI yields the bare
        // URI. An empty result stays "" so callers can substitute the app name.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                // Condense the displayed title by combining other relevant and available fields
                // like artist, album, and year into it.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Fields join with ", " in the order artist, album, year, skipping empty ones; the
                // parentheses appear only when at least one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Only titled items get the URI appended, because untitled ones already use the
                // URI as their whole text.
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                // Without a title, fall back to the URI.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void setTotalTimeText(String text) {
        // Looked up once and cached; if the layout has no time_total view, the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Same lazy lookup as setTotalTimeText; this field is also what BlinkController toggles.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The accepted values are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
     * which setAsSound passes in. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        // Every case overwrites this value. The default throws instead of returning it, so an
        // unknown type surfaces as IllegalArgumentException while setAsSound builds a toast.
        String name = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    private void setAsSound(int index, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and telephony when a ringtone is requested. The first failing
        // check shows a long toast and stops.
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Devices without telephony may still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The work is handed to SetRingtoneService with the item, the playlist
                            // folder and the RingtoneManager type. Its outcome comes back as
                            // RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // Pause shows and play hides only when the service plays and holds this activity's
        // playlist. Example: while the service plays another screen's playlist, isPlaying true
        // still yields highlight false and the play button stays visible.
        boolean highlight = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (highlight) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (highlight) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist that isSamePlaylist matches to the
        // activity's, whether playing, paused or stopped; false with no service or no playlist.
        boolean playingCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playingCurrentPlaylist = true;
            }
        }

        return playingCurrentPlaylist;
    }

    private void expandPlaylist() {
        // Builds a playlist shell with this screen's id, source, modes and owner class, parks it
        // as the manager's current playlist, and asks the manager to expand it from the resource
        // arrays. The result returns as PLAYLIST_EXPANDED or as an ERROR broadcast with a status.
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250782_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio250782/playlist_731732_495624_250782";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // The shell must be in the manager's static slot before startService, so it is already
        // there when the EXPAND request is handled.
        Audio250782_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250782_track_files);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250782_track_titles);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250782_track_descriptions);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250782_track_types);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250782_playlist.json");
        // With this flag the manager is also asked to save after expanding; the PLAYLIST_EXPANDED
        // handler does not call savePlaylist itself.
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now or, if the menu isn't built yet, as soon as it is.
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void updateSeekBar() {
        // Looked up on every call rather than trusting the field, since onStop nulls it. The bar
        // is enabled only while the service holds this activity's playlist; otherwise it is
        // disabled and left as it was.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration to set as the maximum, so
                // the bar is only reset to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop null trackTitleView, so the next update after either
                    // one refreshes the title from the service's now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 stands for unknown and shows 0:00 instead of a formatted
                    // time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop only while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Each call installs a fresh listener, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the setProgress calls from the updater and
                        // receivers pass fromUser false and are ignored. The label follows the
                        // thumb even when another playlist is playing, but no seek is sent then.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Runs only on the enabled path, so the buttons are left unchanged while the bar
                // is disabled.
                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void handleStoragePermission(final int id, int audioIndex) {
        // Second step of the set-as-sound flow, after write-settings access. The pending pair is
        // stored first so the rationale dialog and onRequestPermissionsResult know which track and
        // sound type to use.
        pendingRequestCode = id;
        pendingTrackIndex = audioIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks first and requests only on OK. Cancel, a negative button or
            // dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio250782.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code is the menu group (1, 2 or 3), which onRequestPermissionsResult
                // maps back to the sound type.
                ActivityCompat.requestPermissions(Audio250782.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, id);
            }
        }
        else {
            // Permission is already held, so act at once using pendingTrackIndex, set above from
            // audioIndex, then clear the pending pair. Ids outside 1 to 3 do nothing but still
            // clear it.
            switch (id) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored modes live in a named preference file, the same one setRepeatMode writes to. When
        // preferences are available they decide the mode, with OFF as the default; the playlist
        // and service are consulted only if mode is still null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name goes through valueOf, so a name that is not a RepeatMode constant
            // throws IllegalArgumentException. On this path the result is not null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylist() {
        // Parks the playlist in the manager's static slot, then asks the manager to write it to
        // Audio250782_playlist.json; completion arrives as PLAYLIST_SAVED.
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.action.SAVE", null, this, Audio250782_PlaylistManager.class);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250782_playlist.json");
        Audio250782_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void savePreferences() {
        // Runs only once a layout manager exists, which onCreate sets up before any lifecycle call
        // that leads here.
        if (layoutManager != null) {
            // Example: if row 3 is only partly visible and row 4 is the first fully shown, 4 is
            // stored; NO_POSITION, as with an empty list, stores 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // getPreferences is this activity's own file, separate from the named file holding the
            // shuffle and repeat modes. refreshAdapter reads listIndex back from it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // With a menu item the spinner layout replaces the refresh icon at once. Without one the
        // request is remembered, and onCreateOptionsMenu applies it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Restores the plain refresh icon and drops any deferred request, so a menu built later
        // shows no spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so writing is treated as
        // allowed.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;

        return canWrite;
    }

    private void requestWriteSettingsPermission(final int id, int audioIndex) {
        // First step of the set-as-sound flow on Android M and later. The pending pair survives
        // the trip to the system settings screen, and onActivityResult picks it up again.
        pendingRequestCode = id;
        pendingTrackIndex = audioIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings screen directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:" + "com.galrimex.via.vallen.kalhonahoo"));
                        // Request code 50 is what onActivityResult checks to resume the
                        // set-as-sound flow after the settings screen closes.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument. The
        // cancel listener handles a back press or any other cancellation of the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. The Toast is created once and reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on both the activity's and the service's playlist, shuffling each for
        // SHUFFLE, then updates the icon, stores the mode and shows the optional message.
        // Switching to SEQUENTIAL here only sets the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as the activity's, after the adoption in
        // onServiceConnected, or a separate one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist only if it doesn't match ours.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save user's setting to the preferences.
        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Null or empty messages, which the menu handlers pass, update silently without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the repeat mode through its own setter rather than a field on its
        // playlist. The activity's playlist is updated too, so a later handover carries the mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save user's setting to the preferences.
        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only recolors the current drawable with textColor. SEQUENTIAL and any other mode
        // reset the drawable and use iconColor, so an active shuffle is drawn in the main control
        // color.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat drawable in iconColor. ALL_TRACKS ends in textColor on the
        // same drawable, and ONE_TRACK swaps in the repeat-one drawable, also in textColor.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. ageThreshold is passed in
     * milliseconds.
     */
    private void loadPlaylist(long ageThreshold) {
        // Request that the playlist manager load the playlist.
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.action.LOAD", null, this, Audio250782_PlaylistManager.class);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250782_playlist.json");
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);
        startService(intent);
    }

    private boolean isDifferentHtml(String uri) {
        // False for a null URI and for the URI stored in lastBadHtml. onPrepareDialog uses this to
        // skip fetching a status page that already failed or returned no metadata.
        boolean different = uri != null && !uri.equals(lastBadHtml);

        return different;
    }

    /**
     * Member variables related to showing track info. This stuff needs to be preserved across configuration
     * changes so things flow properly when, for example, the device rotates.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is under way or requested. onSaveInstanceState stores it, so a
     * recreated activity sees needTrackInfo and dialog 3 can start the fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so cancelling dialog 3 or destroying the activity can cancel the running task;
     * showTrackInfo and showTrackInfoError drop it when the task finishes.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Volatile so that a write from whichever thread the loader's listener runs on is seen by the
     * main thread that reads it in isDifferentHtml.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel; it gates how
     * onPrepareDialog fills the dialog and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies AudioService broadcasts to the controls, the title and the list. Every broadcast is
     * ignored unless the service holds this activity's playlist, so another screen's playback
     * leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
                    int type = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);

                    // valueOf on the state extra: a missing or unknown state string throws.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause button and resets the time to 0:00 while the
                        // service loads the track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        // updateSeekBar also sets the duration and starts the progress loop for
                        // the new playback.
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Only Paused starts the blink; every other state stops it and leaves the
                        // time visible.
                        case Paused:
                            updatePlayControls(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // The seek bar is looked up again here because onStop may have cleared the
                        // field.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Example: after "Song" was shown, Stopped blanks the title; if the
                            // title already reads the no_track text, it is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Every state change redraws the list so row indicators follow playback.
                    // recyclerView is set in onCreate, before onStart registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action)) {
                    // Updates only when seekBar is cached. Between onStop and the next
                    // updateSeekBar the field is null, and position broadcasts are dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. While the service is stopped, a
                    // non-empty text is blanked unless the title already reads no_track, matching
                    // the Stopped handling above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it was.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void attachPlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping the service's
        // current track and playback state. Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Callers first assign the field playlist to newPlaylist, so this compares the
                // service's playlist with the new one. If they differ and isSamePlaylist does not
                // match them either, the service keeps its own playlist and nothing is handed
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URL; no match, or no current item,
                    // leaves -1.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // Only an index the new playlist accepts is applied, so a track missing from
                    // it leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so its playerState reflects
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the service simply
            // takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists take the stored modes,
     * go to the service and adapter and refresh the icons; a missing saved playlist triggers
     * expansion; expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it asks whether the service had no
                // playlist or held the previous one.
                boolean replaceQueue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Preserve repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current-playlist slot
                // rather than the intent; an empty slot leaves everything as it was.
                Playlist loadedPlaylist = Audio250782_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The stored modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager.
                    savePlaylist();

                    // When the service held the previous playlist or none, this replaces it even
                    // where attachPlaylist returned early because the new playlist is not the same
                    // one.
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Runs after the handover so the seek bar compares against the new playlist.
                    updateSeekBar();

                    // Same paused blink as in onServiceConnected, so a paused track keeps blinking
                    // after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was loaded, so expand one from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without savePlaylist. The spinner is hidden
                // whether or not a playlist came back.
                boolean replaceQueue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio250782_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown status string. Only ERROR_EXPANDING
                // hides the spinner; other error statuses leave the screen as it is.
                String statusString = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Constructors
     */

    public Audio250782() {
    }

    private void refreshAdapter() {
        // The first call creates the adapter, with this activity as its click listener and
        // context-menu builder, and later calls swap in the new playlist. Either way it then
        // restores the saved scroll position and handles a pending auto-play.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250782));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll position that savePreferences stored; 0 when none was saved.
                int currentIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentIndex);
                }
            }

            // Auto-play starts track 0 only if the service is stopped, or paused on some other
            // playlist; a pause on this playlist is left alone. Once playlist and service both
            // exist, the flag is cleared either way.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Service stuff
     */

    private void playTrack(int trackIndex) {
        // The playlist's current index moves first, so the adapter and the play button's
        // TRACK_INDEX agree on the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, not the playlist. A null adapter or item means nothing
        // is played, though the index set above stays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            // The play request goes through startService, so the service is started on its own as
            // well as bound. TRACK_INDEX tells it which row to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces updateSeekBar to fetch the title view again and refresh it from the service's
            // now-playing text.
            trackTitleView = null;

            // audioService can be set while serviceBound is false, since onServiceDisconnected and
            // onStop clear only the flag; the bind then reuses the play intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows track info for the specified item.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // Clears the fetch state on the caller's thread, then posts the dialog work to the main
        // thread so it is safe to call from the loader's listener.
        trackInfoLoader = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before filling the fields that dialog 2 reads in
                    // onPrepareDialog.
                    removeDialog(3);

                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune". An empty song title leaves just the item title.
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online value selects the online text. The block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line,
                        // for the dialog's stream section.
                        String status = "";
                        if (trackMetadata.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }

                    // Artist, album and year are left as the fetch set them: the tags from the asset
                    // or URL task, else empty, which hides those sections of the dialog.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The managed dialog is created once and reused, and onPrepareDialog refreshes
                    // its contents each time it is shown.
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * A failed fetch closes the progress dialog and shows a long toast in place of the track info
     * dialog.
     */
    private void showTrackInfoError() {
        trackInfoLoader = null;
        gettingTrackInfoItem = null;
        removeDialog(3);
        Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Overrides
     */

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorToUse) {
        // swatchColor -1 leaves the controls' background unchanged. colorToUse is passed on,
        // and -1 there means the theme color.
        if (swatchColor != -1) {
            // Stored so later code can reuse the swatch; the controls bar background changes only
            // when a swatch is given.
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Text and icon colors are reapplied even when the background is left unchanged.
        applyToolbarColors(colorToUse);
    }

    private void applyToolbarColors(int color) {
        // Use the theme's text color if no color was given.
        if (color == -1) {
            // A missing toolbar_theme attribute (id 0) leaves textColor at its current value.
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, theme));
            }
        }
        else {
            textColor = color;
        }

        // Use the text color for the secondary items unless the theme provides one.
        iconColor = textColor;
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // Without a theme, iconColor equals textColor, so off-state indicators look the same
            // as the main controls.
            iconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveTheme(this, theme), textColor);
        }

        // The primary controls and time labels take textColor, and the shuffle and repeat
        // indicators take iconColor; updateShuffleIcon and updateRepeatIcon later switch an active
        // indicator to textColor.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView previous = (ImageView)findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: toolbar title, inflated music controls, button wiring, the list, restored
     * state, then the playlist source, volume stream, ad, rotation and colors. The playlist is
     * either requested from the manager or built and shown here; services and receivers only come
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio250782_activity_title);

        // The controls are inflated into the stub slot. NO_ID lets the inflated layout keep the id
        // its own root declares.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes through onClick, which branches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept as the fallback app name for share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean needTrackInfo = false;
        // Keys must match onSaveInstanceState, including the spelling "LastBad7Html". A restored
        // statusText is shown at once, so the title survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was open or a fetch was running; it decides the maximum
            // playlist age passed below.
            needTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Spinner, refresh and expandable flags are restored so the menu and lifecycle paths
            // behave as they did before rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is made; its result
        // arrives through the receiver registered in onStart.
        if (!Audio250782_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250782_track_types, R.array.Audio250782_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets the refresh action and is loaded by the playlist manager.
                needRefreshAction = true;

                // While track info is shown or being fetched, 0 is passed as the maximum age.
                // Otherwise it is a day.
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Build the playlist right away from the resource arrays and show it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio250782/playlist_731732_495624_250782";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio250782_track_files, R.array.Audio250782_track_titles, R.array.Audio250782_track_descriptions, R.array.Audio250782_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                // Non-expandable playlists never go through the manager; they are built here and
                // bound to the adapter right away.
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes the flags; after rotation the saved values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio250782_track_types, R.array.Audio250782_track_files);
            }

            // A running expansion shows the spinner, or defers it until the menu exists.
            if (Audio250782_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Read once; -1 stays if no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog shown
     * while info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // The braces after the constructor only scope the cast variable.
                dialog = new ProgressDialog(this); {
                    ProgressDialog progressDialog = (ProgressDialog)dialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancel acts only while a loader exists. cancel(true) may interrupt
                            // its background work, and removeDialog discards the dialog so the
                            // next request creates it afresh.
                            if (trackInfoLoader != null) {
                                // Cancel the loading task if the user cancels the progress dialog.
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For 2 it copies the trackInfo fields into the view;
     * for 3 it starts the matching fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fields are applied only while showingTrackInfo is set; a dialog shown again after
            // its OK button keeps its old contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider line and text together when its string is non-empty, and
                // hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the description is laid out.
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch for gettingTrackInfoItem. A null item only closes
            // the dialog and shows a toast.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Only the asset and URL tasks fill in the tags.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // Live streams are described by their HTML status page; other items use file or
                // URL tags.
                if (item.type.isLiveStream()) {
                    // A page that failed before is not fetched again; the dialog then shows only
                    // the item's title and description.
                    if (isDifferentHtml(item.uri)) {
                        // Marks a fetch in flight, so onSaveInstanceState stores the item and a
                        // recreated activity asks for the info again.
                        gettingTrackInfoItem = item;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                            @Override
                            public final void onMetadataRetrieved(TrackMetadata trackMetadata) {
                                if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                                    // Remember the page so it isn't fetched again.
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, trackMetadata);
                            }

                            @Override
                            public final void onTrackInfoError(String message) {
                                // A status page that could not be read isn't fetched again either.
                                lastBadHtml = item.uri;
                                showTrackInfoError();
                            }
                        };

                        // The page URI is the stream's own URI; the result returns through the
                        // listener above.
                        trackInfoLoader = new HtmlTrackInfoTask(callback);
                        ((HtmlTrackInfoTask)trackInfoLoader).execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Same in-flight marker as the live-stream path.
                    gettingTrackInfoItem = item;
                    TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                        @Override
                        public final void onResponse(String title, String album, String artist, String year, TrackMetadata trackMetadata) {
                            // The tags from the file or URL become the dialog's artist, album and
                            // year sections.
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            showTrackInfo(item, trackMetadata);
                        }

                        @Override
                        public final void onTrackInfoError(String message) {
                            showTrackInfoError();
                        }
                    };

                    if (item.isAsset()) {
                        trackInfoLoader = new AssetInfoTask(callback);
                        try {
                            String uri = item.uri;

                            // Assets may live in a subfolder named after the playlist.
                            // Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
                            // the one the screen builds it with.
                            String folder = playlist != null ? playlist.folder : "Audio250782/playlist_731732_495624_250782";
                            // Example: folder "Lib" and uri "a.mp3" open "Lib/a.mp3"; an empty or
                            // null folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd works only for uncompressed assets; any IOException is
                            // handled below.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            ((AssetInfoTask)trackInfoLoader).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // A failure clears the fetch state and, through the handler, closes
                            // the progress dialog and shows a short toast once onPrepareDialog has
                            // returned.
                            ex.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URI.
                        trackInfoLoader = new UrlTrackInfoTask(callback);
                        ((UrlTrackInfoTask)trackInfoLoader).execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the dialog is closed with a
                // no_current_track toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.no_current_track));
                        }
                    });
                }
            }
        }
    }

    /**
     * Only code 50, the write-settings screen, is handled here; every result still reaches the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the storage permission step, which may still ask for
                // WRITE_EXTERNAL_STORAGE before setAsSound runs.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from handleStoragePermission and map back to ringtone, notification and
     * alarm. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the list menu, pins or removes share, and keeps the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is taken from this menu so later show and hide calls act on the current
        // menu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on item.
                int checkedMode = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMode = shuffleModeSubmenu.findItem(checkedMode);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedMode = -1;
                switch (repeatMode) {
                    case OFF:
                        checkedMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedMode = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedMode = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatModeSubmenu.findItem(checkedMode);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist and otherwise fall through to the base class. Share builds text
     * from the service or the playlist. Refresh saves the list position and expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled is false, so the base class also sees the shuffle items, unlike the
                // repeat items.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                // A prepared service supplies the share text: its now-playing text wrapped in
                // listening_to, plus the URI for web links. Otherwise the playlist's current item
                // goes through describeTrack. An empty result falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only with a current index other than -1, so describeTrack gets the
                    // selected row's item.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved before the expansion rebuilds the adapter, and
                // refreshAdapter restores it.
                savePreferences();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // The stop request goes to the service as an intent; without a service nothing
                // happens.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the playlist to the service and plays its current index. Previous and next move
     * the service, or only the local selection when the service holds another playlist. Shuffle
     * and repeat change the stored modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's current index, or 0 without a playlist;
                    // PLAYER_TYPE 0 matches the value onStart sends.
                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio250782.getEventName();
                    Audio250782.this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // If the service holds this playlist it moves to the previous track. Otherwise
                // only the local selection moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous. The local step uses MANUAL advance mode.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles based on the stored setting, not on the icon.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each step also shows a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycle through off, one track and all tracks.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Saves the track-info and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch still in flight is saved, so a restored activity asks for the info again.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * updates the seek bar. onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a changed preference takes effect on return to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless a bind is already pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // This START intent is used only for binding; BIND_AUTO_CREATE creates the service if
            // needed.
            Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores whether the bind was accepted. The connection callback then loads the cache
            // list and starts the sync task.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts. Unregister when the activity
        // stops.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet, this disables the bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expanded playlist is rebuilt and a saved one is reloaded if no more than
        // a day old.
        if (playlistExpandable) {
            AdManager.refresh();

            // Any status other than EXPANDED or SAVED leaves the current playlist as it is.
            PlaylistStatus status = Audio250782_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops cached views and hides the spinner. audioService keeps its reference until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist unless the manager is already saving or expanding it.
            if (!Audio250782_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too, since bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            // The cache service reference is dropped here, unlike audioService, so no cache call
            // runs while stopped.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar null, POSITION_CHANGED updates are skipped until updateSeekBar assigns it
        // again.
        trackTitleView = null;
        seekBar = null;

        // Leaves no spinner behind; a running expansion shows it again on the next onCreate or
        // expandPlaylist.
        hideRefreshAction();
    }

    /**
     * Cancels any running track-info fetch and drops the fetch and service references after the
     * base class finishes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The group id picks the action in onContextItemSelected, and the item id carries the list
     * position. The track-info entry is added only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the list position from the item id and dispatches on the group id; an id of -1 or an
     * unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Ask for permission if necessary, otherwise just call function to set ringtone.
                        if (canWriteSettings()) {
                            // Example: group 2 on Android M without write access calls
                            // requestWriteSettingsPermission(2, pos). OK opens the settings
                            // screen, and onActivityResult with code 50 calls
                            // handleStoragePermission(2, pos), which leads to setAsSound(pos,
                            // TYPE_NOTIFICATION).
                            handleStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // default notification sound
                    if (notificationMenuEnabled) {
                        // Ask for permission if necessary, otherwise just call function to set ringtone.
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // default alarm sound
                    if (alarmMenuEnabled) {
                        // Ask for permission if necessary, otherwise just call function to set ringtone.
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(position);
                            if (listItem != null) {
                                // An empty description falls back to listening_to with the app
                                // name.
                                String text = describeTrack(listItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // view track info
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);
                        if (contextItem != null) {
                            contextItem.type.isLiveStream();
                            // Dialog 3's preparation reads gettingTrackInfoItem and starts the
                            // matching loader.
                            gettingTrackInfoItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download track and play it afterwards
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument is true here and false for group 12, matching
                                // the play-afterwards labels on the two groups.
                                audioCacheService.download(itemToDownload.uri, false, true);
                            }
                            else {
                                // Without a bound cache service, start it with a download request.
                                Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Only the download-and-play group makes these analytics calls.
                            Audio250782.getEventName();
                            Audio250782.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download without auto-playing
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToDownload.uri, false, false);
                            }
                            else {
                                // Without a bound cache service, start it with a download request.
                                Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(position);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                case 14: // play track
                    // Groups 14 and 15 both start the row through playTrack, which also hands the
                    // playlist to the service.
                    playTrack(position);
                    Audio250782.getEventName();
                    Audio250782.this.getActivityTitleForAnalytics();
                    break;
                case 15: // play track
                    playTrack(position);
                    Audio250782.getEventName();
                    Audio250782.this.getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause applies only when the row is the service's current track in this
                        // same playlist; other rows are ignored.
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Same current-row check as pause before the stop request is sent.
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        // The current row also seeks the service to 0. Any row with a bound cache
                        // service has its stored position reset. Only a change redraws the list.
                        boolean changed = false;
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // Reset the position stored in the cache list.
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            // Reset the position stored in the cache list.
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            // Refresh the adapter so the view shows the new position.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    // With no bound cache service, the delete is sent to AudioCacheService as a
                    // DELETE intent carrying the URI.
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(position);
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToDelete.uri);
                            }
                            else {
                                Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();

            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250782_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()  {
        // Delegates to the shared helper with the "material" key.
        return themeHelper.isParentReachable(this, "material");
    }
}
