/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, shuffle, repeat, download and set-as-sound requests to bound
 * services through start intents and direct calls. Playback state comes back through the
 * playbackConnection callback and through broadcast receivers registered in onStart and removed in
 * onStop, which refresh the seek bar, title, buttons and list rows. The activity and the playback
 * service may share one Playlist instance, so an index, order or mode set here can reach the
 * service directly. Loading and expanding the playlist run in a separate manager service, which
 * hands over its result through a static setter and getter plus a broadcast. Shuffle and repeat
 * modes are kept in shared preferences and reapplied to every playlist the manager delivers.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and also serves the adapter's
 * item click and context menu callbacks; populateList passes the activity itself to the adapter
 * constructor. Most work is dispatched on view ids, menu group ids and dialog ids declared below.
 */
public class Audio250784 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder {

    /**
     * Request code for the system write-settings screen opened by showWriteSettingsRationale.
     * onActivityResult compares against it and, if the right is now held, replays the parked sound
     * request through checkStoragePermission.
     */
    private static final int REQUEST_GRANT_RINGTONE = 50;

    /**
     * Ids for the activity-managed dialogs. Showing PROGRESS_DIALOG is what starts a track info
     * load, because onPrepareDialog launches the task; TRACK_INFO_DIALOG only displays the fields
     * that the load filled in.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName accepts only these three values and throws IllegalArgumentException for any
     * other.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    // Context menu groups; the first three also serve as permission request codes
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * These groups are dispatched in onContextItemSelected like the others, with the row taken
     * from the item id. Their values, 4 and up, stay clear of 1 to 3, so none of them can be
     * confused with a permission request code in onRequestPermissionsResult.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    /**
     * Context menu group ids. The item id of each entry carries the playlist row instead (see
     * onCreateItemContextMenu), so groups, not item ids, select the action.
     */
    private static final int MENU_DELETE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance of the screen; isParentReachable delegates to it
     * with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means unset; onCreate replaces it with AppInfo.getAppNameId.
     */
    int appNameId = -1;

    /**
     * Background colour applied to the music controls. It keeps its default of 0 until
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarColor;

    /**
     * Bound playback and cache services. audioService is set in onServiceConnected and cleared
     * only in onDestroy, while audioCacheService is also cleared in onStop. Code here tests for
     * null, directly or through isPlayingCurrentPlaylist, before using them, and the cache actions
     * fall back to start intents when audioCacheService is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, which lets
     * onStart skip a second registration and onStop skip unregistering one that was never
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBinding turns true as soon as bindService is requested, serviceBound once
     * onServiceConnected runs. onStart checks both so a bind already in flight is not issued
     * twice, and onStop unbinds when either is set, so a pending bind is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService from onStart, so it is true from the accepted request
     * on, before the connection callback also sets it.
     */
    private boolean cacheBound;
    private CacheConnection cacheHandle;
    /**
     * The list shown on screen. After onServiceConnected it may be the very instance the service
     * holds, in which case changes to its index, order or modes reach the service without another
     * setPlaylist call.
     */
    private Playlist playlist;
    /**
     * A sound request parked while a permission dialog or the write-settings screen is open: the
     * menu group (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and the playlist row. -1 in
     * either means nothing is pending; cancels, denials and completions reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Feature switches for the context menu. Each is checked twice, when the entry is added in
     * onCreateItemContextMenu and again when it is chosen in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * drives the save in onStop and the reload in onRestart, and it is kept across recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; when false, onCreateOptionsMenu removes the
     * entry and clears refreshMenuItem.
     */
    private boolean refreshNeeded;
    /**
     * Request to start track 0 once both the playlist and the service are ready; populateList and
     * onServiceConnected each test it and clear it after acting. onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean shareMenuEnabled = true;
    /**
     * Cache reconciliation started when the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog and reused by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it. Together with the
     * trackInfo strings below it goes into the saved state so the dialog content survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. Listeners compare their captured item against it by
     * identity, so a reply for an item that is no longer pending, or that arrives after this is
     * cleared, is dropped.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URL of the last stream page that gave empty metadata or failed; hasNewHtml refuses it so
     * that page is not fetched again. It is volatile so a write made in a task callback is visible
     * to any other thread reading it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the description in the track info dialog; saved in
     * onSaveInstanceState, applied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * replays the spinner once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * One reused Toast, so showToast replaces the visible text instead of queuing a separate toast
     * for each message.
     */
    private Toast toast = null;

    /**
     * View lookups cached lazily by the set helpers below. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView so that updateSeekBar refills the title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string before the title is blanked on a stop.
     */
    private String statusText;

    /**
     * Tints for buttons and texts; applyThemeColors replaces both with values from the toolbar
     * theme or the swatch. inactiveColor marks the shuffle and repeat indicators when their mode
     * is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Phase of the blinking time label; the runnable below flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Runnable handed to BlinkController, which blinkCurrentTime starts and showCurrentTime stops.
     * With blinkVisible false the first tick hides the label and flips the flag, so the next tick
     * shows it again.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself on the seek bar every 1000 ms
     * while the service reports playing, so polling ends by itself once playback stops or pauses.
     * updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition gives -1 when no position is available; the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks touch views there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set in onCreate before any playlist is shown; playTrack and the receivers call getAdapter on
     * it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected LinearLayoutManager layoutManager;

    /**
     * Receives the playback service on bind and reconciles playlists. If the service already holds
     * a non-empty list that is the same playlist as ours, its instance is adopted; if it holds
     * none, ours is pushed; a different list is left in place. In the first two cases auto resume
     * is switched off so reconnecting does not start sound on its own.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the cast assumes this connection
            // is only used with AudioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused player gets the blinking label, matching what the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            // Update the service playlist if necessary
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Update the activity's playlist if necessary
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and player state
                        // and makes later changes through the playlist field shared with the
                        // service. A different playlist in the service is not touched, so playback
                        // from another screen is not replaced.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;

                        // Don't play automatically when resetting
                        // the playlist
                        audioService.setAutoResume(false);

                        // The adapter is repointed at the adopted instance so the rows read the
                        // same object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service list gets ours, with the error count reset.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // Don't play automatically when resetting
                    // the playlist
                    audioService.setAutoResume(false);
                }

                // An autostart requested before the service connected is honoured here, then
                // cleared so populateList does not start it a second time.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, asks it to load this screen's cache data file and starts
     * CacheRefreshTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Check the cache
            audioCacheService.queueLoad("Audio250784_cache.dat");
            // The activity field must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio250784.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Builds share text for one item. With a title, any present artist, album and year are added
     * in brackets joined by ", ", and the URL follows for web links; without a title the URL alone
     * is used. For title "Song", artist "A", no album and year "1999" this gives "Song (A, 1999)"
     * before the listening_to format wraps it.
     */
    private String describeTrack(AudioItem item) {

        String description = "";

        if (item != null) {
            description = item.title;
            if ((description != null) && (description.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The brackets appear only when at least one of the three parts exists; with only
                // a year the result is "Song (1999)", with album and year "Song (Album, 1999)".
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

                // Add URL if remote
                if (item.isWebLink()) {
                    // In this branch description starts with the non-empty title, so the
                    // separating space is always added before the URL.
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                // With no title a non-empty URL stands in, without brackets or a second URL;
                // otherwise the result stays empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
                else {
                    description = "";
                }
            }
        }

        // A null item or empty text gives "", so callers fall back to the app's name.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";

        return description;
    }

    /**
     * requestCode is MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM, and it doubles as the
     * permission request code, so onRequestPermissionsResult dispatches on the same value. The row
     * is parked in pendingTrackIndex because the result callback receives only the request code.
     */
    private void checkStoragePermission(int requestCode, int position) {
        // Parked before the check, since both the rationale dialog and requestPermissions finish
        // later and read the request back from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Storage write access gates every sound type alike: ringtone, notification and alarm all
        // pass through this single check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // Show the request UI
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches one listener to both buttons, so the button
                        // index decides: OK requests the permission with the parked code, while
                        // Cancel or any other button drops the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio250784.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // With the permission already held the action runs at once. Groups map to sound
                // types here: MENU_RINGTONE (1) to TYPE_RINGTONE (1), MENU_NOTIFICATION (2) to
                // TYPE_NOTIFICATION (2), MENU_ALARM (3) to TYPE_ALARM (4).
                case MENU_RINGTONE:
                    setAsSound(position, TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION:
                    setAsSound(position, TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM:
                    setAsSound(position, TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after acting so onActivityResult cannot replay a request that has already
            // run.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing maxAge
     * in milliseconds as the age limit. The outcome arrives later at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.LOAD",
            null, this, Audio250784_PlaylistManager.class);
        String fileName = "Audio250784_playlist.json";
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Opens the info dialog for stream metadata or for an item with no metadata. The task and item
     * are cleared first so that late listener calls no longer match; the view work is posted to
     * uiHandler so it runs on the main thread whatever thread the caller is on.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Reset data
        trackInfoTask = null;
        trackInfoItem = null;

        // Remove the progress dialog and show the track info
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // Fill the variables with the given data
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        // The metadata test above compares with TrackMetadata.empty() by identity,
                        // so only that shared instance counts as empty. The line separator comes
                        // from the platform property.
                        String eol = System.getProperty("line.separator");

                        // Format description
                        if (metadata.getSongTitle().length() > 0) {
                            // For example, item title "Radio" and song title "Track" give "Radio",
                            // two line breaks, then "Track"; an empty song title leaves just
                            // "Radio".
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The listener statistics form one block: online or offline status, then
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        trackInfoShoutcast = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + eol + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path has no artist, album or year, so those strings are emptied and
                    // onPrepareDialog hides their sections; the description comes from the item
                    // itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scroll Y value
                    trackInfoScrollY = 0;

                    // Show the track info
                    showingTrackInfo = true;
                    // showDialog reuses the dialog built by onCreateDialog and runs
                    // onPrepareDialog on each show, which copies these fields into the view.
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and tint it inactive; SHUFFLE only
     * retints, keeping the icon already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                	indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the
     * indicator, stores the mode and, when a message is given, shows it as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;

        // Update the activity's playlist
        if (playlist != null) {
            // Only SHUFFLE reorders the list; SEQUENTIAL just records the mode on it.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder reports an order different
                // from the activity list; with no activity playlist it is always shuffled.
                boolean toShuffle = false;
                if (playlist != null) {
                    toShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                else {
                    toShuffle = true;
                }
                if (toShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the displayed indicator
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences prefs = getSharedPreferences(
            "com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        // Stored under PLAYLIST_MODE in the same preferences file as REPEAT_MODE; loadShuffleMode
        // reads it back, so the mode outlives the activity and is applied to every playlist the
        // manager delivers.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        // Show a toast message
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active, and
     * ALL_TRACKS the repeat icon tinted active; in each case the SRC_IN filter set last decides
     * the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity playlist as a
     * field, is stored under REPEAT_MODE and shown on the indicator; options menu calls pass null
     * and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the displayed indicator
        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences prefs = getSharedPreferences(
            "com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast message
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

	/**
	 * Builds a two-button confirmation. The same click listener serves OK and Cancel, so it has to
	 * switch on the button index; dismissing by back or outside touch reaches cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String message,
            final DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Shows the pause button only while playing and while the service holds this screen's
     * playlist; otherwise the play button shows. If another screen's list is playing, isPlaying is
     * true but isPlayingCurrentPlaylist is false, so play is offered here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = false;
        if (isPlaying) {
            isPlayingCurrent = isPlayingCurrentPlaylist();
        }

        // Play/pause
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A file counts as cached only if the cache service is bound, the URL is non-empty and the
     * path it maps to exists on disk; the checks short-circuit, so getPath is not called without a
     * service or a URL.
     */
    private boolean isCachedFileAvailable(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * False for a null URL and for the URL whose page last gave empty metadata or failed.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Reached only when canWriteSettings is false, which happens only on API 23 and up. The
     * request is parked first; OK opens the system screen for this package with
     * REQUEST_GRANT_RINGTONE, and onActivityResult continues from the parked fields.
     */
    private void showWriteSettingsRationale(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Show the request UI
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrimex.via.vallen.kalhonahoo"));
                            startActivityForResult(intent, REQUEST_GRANT_RINGTONE);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Chooses the current index the new playlist should carry and then hands it to the
        // service, unless the service holds a different playlist. When called from the receiver
        // the playlist field already points at newPlaylist, so the matches test compares the
        // service list with the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding some other playlist keeps it; returning here leaves the
                    // new list local to the screen.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by URL. If the current track moved from row 3 to row 5 after
                    // expansion, indexOf finds 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                // Try to get the current track by URL
                                newIndex = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied whenever the service has a list, so the rows show the same playing or
                // paused state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            // errorCount is reset together with each setPlaylist call in this class, so the new
            // list starts with a clean count.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active tint from color, or from the text colour of the toolbar theme when color
     * is -1, and the inactive tint from that theme's secondary text colour. It then recolours the
     * control buttons, the time and title texts, and the two mode indicators; onToolbarSwatchReady
     * calls it again with the swatch accent.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int colorThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (colorThemeId != 0) {
                this.activeColor = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, colorThemeId));
            }
        }
        else {
            this.activeColor = color;
        }
        // Inactive starts equal to active so it has a value when the toolbar theme attribute is
        // missing.
        this.inactiveColor = activeColor;

        int colorThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (colorThemeId != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveTheme(this, colorThemeId),
                    this.activeColor);
        }

        // Change the audio buttons
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Change text color
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeColor);
        }

        // Change previous/next buttons
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Change indicators
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Change text color
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
     * not a live stream and, for ringtones only, that the device has telephony; each failure shows
     * a long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds pass on any device; a ringtone needs a
                        // phone radio.
                        if (isPhoneCapable() || (type != TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else {
                            // Not capable
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Can't use a live stream for this
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Can't get the selected item
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Can't get current playlist
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the row as current, then fetches the item from the adapter; nothing more happens
     * unless both that item and the service exist. The service receives this playlist and a play
     * intent carrying the row; if it is not bound yet, the same intent is used to bind and
     * onServiceConnected later refreshes the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Set the current track in the adapter
            playlist.setCurrentIndex(position);
        }

        // Get the currently selected item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The action name and target class are taken from the bound service instance, so the
            // intent goes to whatever service class is connected.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", position);
            startService(intent);

            // Set the title to null to allow an update
            titleView = null;

            // Bind to the service if it isn't already bound
            if (!serviceBound) {
                // Set before binding so onStart and onStop treat the bind as in flight.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Just update the display
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Maps a sound type to its display name for the failure toasts in setAsSound.
	 */
	private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * The text is recorded in statusText before the view is touched, so the value is kept even
     * when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resources in the manager service. A playlist carrying
     * this screen's id, source, modes and owner class is handed over through the static setter
     * before startService, so the service finds it when the EXPAND intent arrives; the resource
     * arrays travel as ids. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio250784_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio250784/playlist_731732_495624_250784";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set the playlist for the service to see
        Audio250784_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio250784_track_files);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio250784_track_titles);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio250784_track_descriptions);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio250784_track_types);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME",
                "Audio250784_playlist.json");
        // Asks the manager to save the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity and the row layout; later calls only
     * hand it the new playlist. The list then scrolls back to the row saved by saveListState, or
     * row 0 if none was saved.
     */
    private void populateList() {
        if (recyclerView != null) {
            // Add the playlist to the adapter
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250784);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Play the first track if necessary
            if (refreshPending && (playlist != null) && (audioService != null)) {
                // Autostart happens only when the service is stopped, or paused on a different
                // playlist, so a paused track of this very playlist is not restarted from row 0;
                // the request is consumed either way.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF's name. valueOf throws for a name no constant has, so
     * only names written by setRepeatMode belong there. The fallbacks below run only if
     * getSharedPreferences returned null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Check preferences
        SharedPreferences prefs = getSharedPreferences(
            "com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // Use fallbacks if necessary
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Check preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.galrimex.via.vallen.kalhonahoo.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // Use fallbacks if necessary
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the top fully visible row under listIndex for populateList, plus the playlist's player
     * state and current row. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully
     * visible, which is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save the current list position
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whether the player
     * is playing, paused or stopped. Many handlers use it to decide whether a control acts on the
     * service or only on the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;

        if ((audioService != null) && (playlist != null)) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the check is skipped and
     * true is returned.
     */
    private boolean canWriteSettings() {

        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stops blinking and forces the label visible, since the blinker may have stopped in its
     * hidden phase.
     */
    private void showCurrentTime() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony service counts as capable; only a device reporting PHONE_TYPE_NONE is
     * refused ringtone setting.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            capable = false;
        }

        return capable;
    }

    /**
     * Replaces the refresh entry with a progress view when the menu already exists; otherwise
     * records the wish in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any pending wish, so a spinner requested before the menu existed
     * is not shown later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Used on Stopped broadcasts to zero the bar and the label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refetches the seek bar on every call, because onStop drops the cached reference. The bar is
     * enabled and kept current only while the service holds this playlist; its maximum is the
     * service's duration, its progress the position, and polling starts if the service is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Update position and maximum if playing
                if (audioService.isPrepared()) {
                    // Set the maximum for the seek bar
                    seekBar.setMax(audioService.getDuration());

                    // Set initial title if the Now Playing broadcast wasn't received
                    if (titleView == null) {
                        // Reached when playTrack or onStop has cleared titleView, or no title was
                        // set yet; otherwise the broadcast handler keeps the title current.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current value of the seek bar
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set end time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Update the position if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Before the service is prepared the bar sits at zero and its maximum is left
                    // as it was.
                    seekBar.setProgress(0);
                }

                // Replaced on each call. A user drag seeks the service only when it holds this
                // playlist, but the time label follows the thumb in every case; calls to
                // setProgress from code arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {

                        // Seek when the user moves the SeekBar
                        if (fromUser && (audioService != null)) {
                            // Seek if the service is playing this activity's playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the displayed current time for all cases
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the state of the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.action.SAVE",
            null, this, Audio250784_PlaylistManager.class);
        String fileName = "Audio250784_playlist.json";
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", fileName);
        Audio250784_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void blinkCurrentTime() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions are ignored, so only real rows start playback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds a header and entries for the long-pressed row. Each entry uses its action as group and
     * the row as item id, which onContextItemSelected reads back. The track info entry appears
     * only when the row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Set up context menu if the item can be selected
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                // Add a Set As Ringtone option
                contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // Add a Set As Phone Notification Sound option
                contextMenu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // Add a Set As Alarm Sound option
                contextMenu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Add a Share option
                contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250784_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Returns from the write-settings screen. If the right is now held and a request is parked,
	 * the storage check runs next and may still ask for storage permission; if it is not held, the
	 * parked request is dropped. super runs for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Retry the pending request once the write settings permission is granted
		if (requestCode == REQUEST_GRANT_RINGTONE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as start intents;
     * previous and next also go to the service when it holds this playlist, otherwise they only
     * move the local current row and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play pushes this screen's playlist first, so tapping play takes the service
                    // over even if it held another list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The service starts from the current row, or from row 0 when there is no
                    // playlist.
                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.indicator_shuffle) {
                // Tapping toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode
                // rather than the playlist field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves the stored mode from OFF to ONE_TRACK, then to ALL_TRACKS, then
                // back to OFF, with a toast naming the new mode.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the row in the item id. Recognised groups
     * return true even when their own checks stop them; unknown groups and an item id of -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row position set in onCreateItemContextMenu; -1 is left to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // The break inside the branch skips the rationale; without the settings
                        // right the rationale dialog takes over and onActivityResult continues
                        // later. The next two cases follow the same pattern.
                        if (canWriteSettings()) {
                            // Start the service to set the ringtone
                            checkStoragePermission(MENU_RINGTONE, position);
                            break;
                        }
                        showWriteSettingsRationale(MENU_RINGTONE, position);
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // Start the service to set the notification sound
                            checkStoragePermission(MENU_NOTIFICATION, position);
                            break;
                        }
                        showWriteSettingsRationale(MENU_NOTIFICATION, position);
                    }
                    break;
                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Start the service to set the alarm sound
                            checkStoragePermission(MENU_ALARM, position);
                            break;
                        }
                        showWriteSettingsRationale(MENU_ALARM, position);
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent;

                        // Get the selected track, if any
                        if (playlist != null) {
                            // The row is valid here because onCreateItemContextMenu adds entries
                            // only for valid rows.
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                // Compose the message
                                String message = describeTrack(selected);
                                // describeTrack yields an empty string for an item with neither
                                // title nor URL; the app name then fills the listening_to text.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                // Create the intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        // Start the activity
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.type.isLiveStream();

                            // Save the current item
                            trackInfoItem = selected;

                            // onPrepareDialog reads trackInfoItem to start the load, so the item
                            // must be stored before showDialog.
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Downloads through the bound cache service when available, else by a DOWNLOAD
                // intent that starts it; the direct call passes true as its last argument, as the
                // intent passes AUTOPLAY true.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as above without autoplay; the break after the direct call skips the
                // intent.
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case MENU_CANCEL:
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancel the caching operation
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Resume goes through playTrack exactly like Play; where playback continues is
                // left to the service.
                case MENU_PLAY:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_RESUME:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the service holds this playlist and the row is
                // its current one, so the menu on another row does nothing.
                case MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // Pause the track
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // Stop the current track
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                // For the current row of this playlist the service seeks to 0; the cache service's
                // saved position for the row's URL is reset whenever that service is bound. The
                // list redraws only if one of these happened.
                case MENU_RESTART:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            // Reset saved position
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent when
                // unbound.
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The order of steps matters: the control stub is inflated before the buttons are looked up,
     * the list and layout manager exist before any populateList, saved dialog state is restored
     * before choosing the playlist's age limit, and theme colours come last so every control view
     * is present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio250784_activity_title);

        // Set up play, pause, and stop buttons
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares instead of giving it the
            // stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A preset id is kept; it is resolved only while still at the -1 default.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A progress dialog in flight (trackInfoItem set) or an open info dialog both count as
            // restoring track info.
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;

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
            // The spinner wish, the refresh entry and expandability come back from the bundle too;
            // they are not recomputed when a load is in progress and the bundle exists.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // Initialize playlist
        if (!Audio250784_PlaylistManager.isLoading(this)) {

            // Check if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250784_track_types,
                    R.array.Audio250784_track_files);

            // Expandable playlists come from the manager: normal starts pass
            // DateUtils.DAY_IN_MILLIS as maxAge, while a restore of track info passes 0.
            // Non-expandable ones are built here from the resource arrays.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Use the cached playlist when restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Built synchronously with the stored modes, so populateList can show it at once
                // and no broadcast is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio250784/playlist_731732_495624_250784";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio250784_track_files, R.array.Audio250784_track_titles,
                        R.array.Audio250784_track_descriptions, R.array.Audio250784_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // Add the playlist to the adapter
                populateList();
            }
        } else {
            // A playlist is already loading, so just pick up from it
            if (savedInstanceState == null) {
                // A load started earlier is still running, and the receiver picks up its
                // broadcast. On a fresh start the flags are recomputed; after recreation the
                // restored values stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio250784_track_types, R.array.Audio250784_track_files);
            }
            if (Audio250784_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control stream type for the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog the first time its id is shown; the framework keeps it until
     * removeDialog, and onPrepareDialog fills it or starts its load on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the AlertDialog hosts it; the reference is
                // kept for onPrepareDialog and for saving the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so the saved state no longer
                            // reports the dialog as shown.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the item, so a late reply
                        // no longer matches; with no task the dialog closes by the normal cancel
                        // alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action when enabled, and keeps
     * refresh only when refreshNeeded; a deferred spinner is applied now that the entry exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share option if enabled
        if (shareMenuEnabled) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        // Show the refresh option if required
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This three-argument call is the superclass's own overload, not the Activity method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The task is cancelled and the item and service are dropped, so no late callback finds a
     * matching item.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Every branch sets handled, and items left unhandled still reach super. The shuffle entries
     * change the mode but leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list reopens at the same row.
                saveListState();

                // Expand the playlist
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String message = "";

                // Get the currently playing track, if any
                if ((audioService != null) && audioService.isPrepared()) {
                    // The service's now-playing text is used unless it is the no_track
                    // placeholder; for a web link the URL follows after a space.
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0)) {
                        if (!currentTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, currentTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebLink()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                }
                else {
                    // Show selected track instead
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // When the service is not prepared, this screen's current row is described
                        // instead; a playlist with no current row (-1) leaves the message empty.
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                // An empty message here means nothing was known, so the app name fills the
                // listening_to text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so populateList can restore it on a later start;
     * also clears configRetained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields or, for the progress dialog, starts the
     * matching loader. Each text section (artist, album, year, listener statistics, description)
     * shows its heading, line and text only when its string is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Skipped when showingTrackInfo is false, leaving the previous content in the view.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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

                // Set the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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

                // Set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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

                // Set the shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                // Set the description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the scroll view knows
                            // the height of the new description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == PROGRESS_DIALOG) {
            // Captured as final so listener callbacks can later compare it with trackInfoItem.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                // Live streams fetch metadata from the stream's page; other items read tags from
                // an asset or from the URL.
                if (currentItem.type.isLiveStream()) {
                    // Get metadata from the stream's site
                    if (hasNewHtml(currentItem.uri)) {
                        trackInfoItem = currentItem;

                        HtmlTrackInfoTask.Listener listener = new HtmlTrackInfoTask.Listener() {
                            @Override
                            public final void onMetadataRetrieved(TrackMetadata metadata) {
                                // A reply counts only while the item it was started for is still
                                // the pending one; otherwise it is ignored.
                                if (currentItem == trackInfoItem) {
                                    if (metadata != null) {
                                        // The shared empty instance marks the page as bad, so the
                                        // next request for this URL goes straight to showTrackInfo
                                        // without fetching.
                                        if (metadata == TrackMetadata.empty()) {
                                            lastBadHtml = currentItem.uri;
                                        }
                                        showTrackInfo(currentItem, metadata);
                                    }
                                    else {
                                        // Couldn't get info
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                }
                            }

                            @Override
                            public final void onTrackInfoCancelled() {
                                removeDialog(PROGRESS_DIALOG);
                            }

                            @Override
                            public final void onTrackInfoError(String message) {
                                // A page that could not be read is remembered like an empty one.
                                lastBadHtml = currentItem.uri;
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Audio250784.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };

                        // Kept in trackInfoTask so the progress dialog's cancel can stop it.
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(currentItem.uri);
                    }
                    else {
                        // A URL already known to give nothing shows the dialog with only the
                        // item's own title and description.
                        showTrackInfo(currentItem, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = currentItem;

                    // Track info task completion listener
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public final void onResponse(final String title, final String album,
                                final String artist, final String year, TrackMetadata metadata) {
                            // Task and item are cleared before the post, so a second reply for the
                            // same item no longer matches.
                            if (currentItem == trackInfoItem) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);

                                            // A null or empty tag title falls back to the item
                                            // title; album, artist and year pass through as they
                                            // came, and onPrepareDialog hides empty ones.
                                            trackInfoTitle = ((title != null) && (title.length() > 0))
                                                    ? title : currentItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = currentItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public final void onTrackInfoCancelled() {
                            removeDialog(PROGRESS_DIALOG);
                        }

                        @Override
                        public final void onTrackInfoError(String message) {
                            removeDialog(PROGRESS_DIALOG);
                            if (message != null) {
                                showToast(message);
                            }
                        }
                    };

                    // Assets are opened from the playlist folder and the file descriptor is handed
                    // to the task.
                    if (currentItem.isAsset()) {
                        // Load the info from a local asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String url = currentItem.uri;
                            // Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
                            // the one the screen builds it with.
                            String folder = playlist != null ? playlist.folder : "Audio250784/playlist_731732_495624_250784";
                            // A null or empty folder means the URI already is the asset path. For
                            // folder "Audio250784/playlist_731732_495624_250784" and URI
                            // "intro.mp3" the opened path is
                            // "Audio250784/playlist_731732_495624_250784/intro.mp3".
                            String assetPath = ((folder != null) && !("".equals(folder)))
                                    ? folder + "/" + url : url;
                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            // openFd throws for a missing asset; the dialog then shows the item's
                            // own title and description, posted through uiHandler.
                            e.printStackTrace();

                            // Close the dialog and show the info we have
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(currentItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            }
            else if (uiHandler != null) {
                // Nothing to load, remove the dialog
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Posted so the removal runs after the current showDialog has finished
                        // preparing this dialog.
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set checked status of the shuffle mode menu items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedId;

                switch (loadShuffleMode()) {
                    case SEQUENTIAL:
                        selectedId = R.id.shuffle_mode_off;
                        break;
                    default:
                        selectedId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem selected = submenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        // Set checked status of the repeat mode menu items
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedId;

                switch (loadRepeatMode()) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selected = submenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the menu group passed to checkStoragePermission, and the row comes
        // from pendingTrackIndex. Pending state is cleared after every result, granted, denied or unknown,
        // so a stale row cannot be used later.
        switch (requestCode) {
            // Only one permission is requested, so grantResults[0] is its result.
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }

            case MENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_ALARM: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background with an expandable playlist, the ad refreshes and the
     * manager's last status decides the next step: EXPANDED runs a new expansion, SAVED reloads
     * the file with a one-day maxAge, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio250784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; names such as LastBad7Html must stay identical on both
     * sides.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the activity state
        super.onSaveInstanceState(savedInstanceState);

        // Save current track item and progress dialog state
        if (trackInfoItem != null) {
            // Only a non-null item is stored; without the key onCreate reads null and no load
            // restarts.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of dialog text
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read only while the dialog is showing; when it is closed the
            // key is omitted and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info dialog strings
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three receivers, then refreshes the
     * seek bar; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read requested player type in case it changed in Options
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the sound player service
        if (!serviceBound && !serviceBinding) {
            // The START action and player type 0 go to AudioService with the bind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when binding fails, leaving cacheBound false so the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // Playback broadcasts for AudioServiceReceiver, with CATEGORY_DEFAULT added to the
            // filter.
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

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses the service if it is still known from an earlier bind; otherwise onServiceConnected
        // repeats this refresh.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers, and drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if expandable and not already saving
        if (playlistExpandable && !Audio250784_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in flight, because serviceBinding is tested too.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks these views up again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the accent colour always goes to
     * applyThemeColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout set by the superclass; onCreate expects the control stub and the recycler in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the delivered playlist with the
     * stored modes, sync it with the service and redraw; NOT_LOADED starts an expansion; ERROR
     * stops the spinner for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service can take the new playlist
                boolean haveService = false;
                // Decided against the old playlist before it is replaced: the service may take the
                // new list if it holds none or held this screen's previous one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        haveService = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist)) {
                        haveService = true;
                    }
                }

                // Get repeat and shuffle mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Modes from preferences override those of the delivered playlist, so the user's
                // latest choice applies.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Set the activity's playlist
                Playlist newPlaylist = Audio250784_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // May move the current row to match the service, and pushes the list to the
                    // service unless that holds a different playlist.
                    syncServicePlaylist(playlist);

                    populateList();
                    updateModeIndicators();
                    // The loaded list is saved back through the manager right after it is
                    // installed.
                    savePlaylist();

                    // haveService leads to another setPlaylist; syncServicePlaylist may already
                    // have made the same call.
                    if (haveService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // A paused player of this playlist gets the blinking label, as on connect.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        blinkCurrentTime();
                    }
                }
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean haveService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        haveService = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist)) {
                        haveService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio250784_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    populateList();
                    updateModeIndicators();

                    if (haveService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                hideRefreshProgress();
            }
            else if (!"com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrimex.via.vallen.kalhonahoo.Audio250784.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This condition holds only for ERROR; SAVED broadcasts take no branch.
                String statusText = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs one of the PlaylistStatus names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * playlist; broadcasts about other lists leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts for the current playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
                    intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a zeroed position
                        // before playback begins.
                        case Preparing:
                            // Update the track title
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            showCurrentTime();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped zeroes the bar, shows play, and blanks the title unless it reads
                        // the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            showCurrentTime();

                            // Clear the title unless it already shows "no track"
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refetches duration and position and restarts polling through
                        // updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            break;

                        // Paused leaves the position as it is and blinks it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            blinkCurrentTime();
                            break;

                        default:
                            break;
                    }

                    // Update the playlist adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Row states depend on the player state, so every STATE_CHANGED redraws the
                    // list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra defaults to 0 when missing.
                        int currentPosition = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);

                        // Update the seek bar time
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text arriving while
                    // the player is stopped blanks the title, unless the title already reads
                    // no_track.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action)) {
                    // Show the error in the title
                    String message = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
                    // Only ERROR reaches this branch, so TRACK_CHANGED and other actions have no
                    // effect here; a null message keeps the current title.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the player and the cache files
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads its fields from the
         * background thread.
         */
        Audio250784 activity;

        /**
         * Walks the playlist and corrects each cache entry, stopping early when cancelled, and
         * returns whether any entry changed so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist AudioItem.empty() is compared instead, and
                    // isCurrentItem is only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; both must hold to keep it, so with caching disabled the
                                // flag is cleared even if the file is present.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on, unless
                                // the item is not downloadable or is a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current one is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it as set
                            // above.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed, the task was not cancelled and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
