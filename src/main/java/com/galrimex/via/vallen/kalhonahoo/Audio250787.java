/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, mostly by sending it play, pause, stop, previous and next intents. The playlist
 * comes straight from resource arrays, or for an expandable list from the playlist manager
 * service, whose LOADED, NOT_LOADED and EXPANDED broadcasts swap in a new list. onStart binds the
 * audio and cache services and registers three receivers, and onStop undoes each step, so service
 * references and receivers are valid only between them. Shuffle and repeat modes are stored in
 * shared preferences and copied onto both the screen's playlist and the service's. Row context
 * menus start a chain of dialogs, either for write-settings and storage permission before setting
 * a ringtone, or for progress dialog 3 and then info dialog 2 for track info.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
 * Handles the control buttons itself as their click listener, and is passed to PlaylistAdapter as
 * both its row click listener and its context menu builder, so row taps land in onItemClick and
 * long presses in onCreateItemContextMenu.
 */
public class Audio250787 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share actions use it for the fallback text.
     */
    int appNameId = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so that it can be
     * saved in the bundle and compared with the no_track string.
     */
    private String statusText;
    /**
     * Refresh menu item, held only when the menu was built with needsRefresh set; while it is
     * null, showRefreshAction records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate from whether the playlist
     * is expandable, and saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * shows the spinner once the item is available.
     */
    private boolean progressPending;
    private boolean playlistExpandable;

    /**
     * Track info dialog state. The fields from here down to trackInfoDescription are written by
     * showTrackInfo or the loader callbacks and read by onPrepareDialog, and they go through the
     * bundle so dialog 2 can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose status page failed or gave empty metadata; onPrepareDialog
     * skips a fetch for this uri and opens the dialog with empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * Running fetch for dialog 3; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result or error arrives.
     */
    TrackInfoLoader trackInfoLoader;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
     * and stored as a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;

    private int toolbarColor;
    /**
     * Tint for the playback controls and active indicators, and accentColor the tint for inactive
     * ones; both keep this value until applyThemeColors replaces them.
     */
    private int toolbarTint = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Feature switches: the first four decide which context menu entries are added and acted on,
     * and shareMenuEnabled keeps or removes the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen and used only to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Playlist shown by the adapter. When the service already holds the same playlist, this field
     * is replaced by the service's instance so that both read the same index and state.
     */
    private Playlist playlist;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBinding is set as soon as bindService is issued, so onStart does not bind twice while
     * a connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheConnection cacheSession;
    /**
     * Holds the return value of bindService, so it is true once the bind was accepted rather than
     * only after onServiceConnected.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Reconciliation task started each time the cache service connects, and cancelled in onStop.
     */
    private CacheStateUpdater cacheStateTask;

    /**
     * Views found lazily by their setters; onStop clears seekBar and trackTitleView so they are
     * looked up again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * 1, 2 and 3 select ringtone, notification or alarm, and -1 means nothing is pending; the code
     * and row index survive the permission dialogs and the settings screen round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex  = -1;

    /**
     * One toast reused by showMessage, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private boolean blinkOn = false;
    /**
     * Runs on each blink tick while playback is paused. blinkOn starts false, so the first tick
     * hides the current time and the next one shows it again, and callers that stop the blinker
     * set the view VISIBLE because a tick may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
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
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * loader callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the screen's playlist with the
     * service's, then redraws the seek bar and mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object, so calls go directly to the
            // instance rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Done first so the seek bar, title and play buttons reflect what the service is
            // already doing when the screen returns.
            refreshSeekBar();

            // A service that connects in the paused state starts the time blinking right away, as
            // a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with an empty or missing list adopts this screen's list, with its
                // error count reset and auto resume off, so a later play intent has tracks to
                // index.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist); // Use UI thread playlist if service doesn't have one
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // Update UI list with track info from service list
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance keeps its current index and player
                        // state, which lets row highlights and prev/next agree with what is
                        // playing.
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending start only happens once a playlist and the service both exist; track 0
                // is played and the flag cleared so it does not repeat on reconnect.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are read from preferences rather than the service, because preferences are
            // where setShuffleMode and setRepeatMode store the chosen modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // sets it to null.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is asked to load this screen's cache data file, and a
        // CacheStateUpdater then brings cache states in line with the playlist.
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueLoad("Audio250787_cache.dat");
            cacheStateTask = new CacheStateUpdater();
            cacheStateTask.activity = Audio250787.this;
            cacheStateTask.execute();
        }

        // Disconnect drops the bound flag so the next onStart binds again.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Moves the seek bar and current time once a second. It reposts itself only while the service
     * reports playing, so a pause or stop ends the loop after one more tick, and a missing seek
     * bar ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 is treated as no position, which displays 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    return;
                }
            }
        }
    };

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays row itemIndex. The playlist index is set first, the item is looked up through the
     * adapter, and only when both the item and the service exist is the playlist handed over and a
     * play intent with TRACK_INDEX started. Example: tapping row 3 sets index 3 and sends
     * TRACK_INDEX 3. Without a connected service nothing plays and no bind happens here.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            final Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", itemIndex);
            startService(play);
            // Clearing the cached title view makes refreshSeekBar call setTrackTitle with the
            // service's text, since it checks for a null view before doing so.
            trackTitleView = null;
            // The play intent doubles as the bind intent, so an unbound screen connects to the
            // service it just started, and onServiceConnected refreshes the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, then adds the uri for
     * web items. Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
     * 1999)". Without a title only the uri is used. The result is wrapped in the listening_to
     * string, and is "" when the text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is only added when at least one of artist, album or year
                // is non-empty, so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A web link appends its uri after a space even when a title is present, so a
                // title "Song" with no tags gives "Song" followed by the uri.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // With no title the uri is used on its own, whether or not the item is a web link.
                final String file = item.uri;
                if (file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * First step of setting a sound from a row. The code and row are stored before anything else
     * so a permission dialog or system prompt can resume later. Without storage permission the
     * user either sees a rationale dialog or gets the system request, whose answer reaches
     * onRequestPermissionsResult; with permission, setRingtone runs at once.
     */
    private void runWithStoragePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows when the system says the user declined before; only OK
            // goes on to the system request, and cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed on is the stored one, so
                                        // onRequestPermissionsResult receives the same 1, 2 or 3
                                        // and maps it to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio250787.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Already granted: the code maps to a ringtone type here, and any code outside 1 to 3
            // does nothing, but the pending values are cleared in every case.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing maxAgeMillis
     * as the maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. Example: onCreate passes 0 while a track info dialog
     * is being restored, and DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.LOAD", null, this, Audio250787_PlaylistManager.class);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250787_playlist.json");
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a fetch result into dialog 2. The loader references are cleared at once so a cancel of
     * dialog 3 has nothing to cancel, and the dialog work is posted through the handler because
     * the callback may arrive outside the main thread's current message.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a new
                    // progress dialog.
                    removeDialog(3);
                    // != compares references, so any metadata object other than the one
                    // TrackMetadata.empty() returns takes this branch, whatever its fields hold.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String lineEnd = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song currently on air goes below the item title after a blank
                            // line; for title "Radio" and song "Tune" the text is "Radio", an
                            // empty line, then "Tune".
                            trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder streamInfo = new StringBuilder();
                        // Builds the stream section line by line: online or offline from online
                        // being 0 or not, then current and unique listeners, peak, maximum and
                        // bitrate, each through a formatted string resource.
                        streamInfo.append(metadata.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)).append(lineEnd)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = streamInfo.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the tags the asset or URL task read, blank for a
                    // live stream; onPrepareDialog hides the blank ones.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields set above into the dialog's views each
                    // time dialog 2 is shown.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * A failed fetch ends the wait with a long toast instead of the info dialog. The loader
     * references are cleared first, as in showTrackInfo.
     */
    private void showTrackInfoError() {
        trackInfoLoader = null;
        pendingTrackItem = null;
        removeDialog(3);
        Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Colors the shuffle button for a mode. SHUFFLE keeps the current drawable and switches to
     * toolbarTint, while SEQUENTIAL and any other value reset the drawable and use accentColor, so
     * the color alone tells on from off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list, the service's list, the icon and preferences,
     * in that order. getShuffleMode reads PLAYLIST_MODE back, so the stored value decides the next
     * toggle and the menu check mark.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the screen's. When
            // both fields hold the same list, as after adoption on connect, the shuffle at 453
            // already changed it, and a second shuffle is skipped.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode right after this call already
                // sees the new value.
                prefsEditor.commit();
            }
        }

        // Menu selections pass null so the mode changes without a toast; the button toggle passes
        // a message.
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Colors the repeat button for a mode. OFF and unknown values use the plain repeat drawable
     * with accentColor; ONE_TRACK switches to the repeat-one drawable, and both ONE_TRACK and
     * ALL_TRACKS end up tinted with toolbarTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies a repeat mode to the service, the screen's list, the icon and the REPEAT_MODE
     * preference read by getRepeatMode, then shows the message if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing and its list is this screen's list; otherwise
     * play shows. Example: when the service plays a list from another screen, this screen still
     * shows play.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean playingMatchingStream = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingMatchingStream) {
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
            if (playingMatchingStream) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri different from lastBadHtml; a null uri gives false. Example: with
     * lastBadHtml null, any non-null uri gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Hands the given playlist to the service, carrying over the position of the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // A service list that already matches the screen's list skips the index search;
                // only the player state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing some other playlist, so it is left alone: no state
                    // copy and no setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service is on; otherwise the item is searched in the new list, first as an
                    // item and then by uri. Example: a current item found at position 5 of the new
                    // list sets its index to 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one not valid in the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list's rows show playing or paused for the right
                // track.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, in which case the new list is handed over
            // without any index search.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Listener for the asset and URL tag readers. It stores artist, album and year on the
     * activity, where onPrepareDialog reads them, then calls showTrackInfo; an error ends in the
     * long toast.
     */
    final class TrackInfoCallback extends TrackInfoLoader.Listener {
        private Audio250787 parent;
        private AudioItem item;

        TrackInfoCallback(Audio250787 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        public final void onResponse(String title, String album, String artist, String year, TrackMetadata metadata) {
            parent.trackInfoArtist = artist;
            parent.trackInfoAlbum = album;
            parent.trackInfoYear = year;
            showTrackInfo(item, metadata);
        }

        public final void onTrackInfoError(String message) {
            showTrackInfoError();
        }
    }

    /**
     * Posted when an asset cannot be opened: dialog 3 goes away and dialog 2 opens with the item's
     * title and description only, all tag and stream fields emptied.
     */
    private static final class TrackInfoRunnable implements Runnable {
        private Audio250787 parent;
        private AudioItem item;

        TrackInfoRunnable(Audio250787 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        public final void run() {
            parent.removeDialog(3);
            parent.trackInfoTitle = item.title;
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
            parent.trackInfoShoutcast = "";
            parent.trackInfoDescription = item.description;
            parent.trackInfoScrollY = 0;
            parent.showingTrackInfo = true;
            parent.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; it removes the progress dialog and
     * reports that the item could not be read.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {
        private Audio250787 parent;

        TrackInfoErrorRunnable(Audio250787 parent) {
            this.parent = parent;
        }

        public final void run() {
            parent.removeDialog(3);
            Toast.makeText(parent, parent.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Listener for a live stream's status-page fetch; it records failed or empty results in
     * lastBadHtml so the next request for that uri opens the dialog without fetching.
     */
    private static final class TrackDownloadListener extends TrackInfoLoader.Listener {
        private Audio250787 parent;
        private AudioItem item;

        TrackDownloadListener(Audio250787 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        public final void onMetadataRetrieved(TrackMetadata metadata) {
            // A page with nothing useful is recorded too, so it is not fetched again.
            if (metadata == TrackMetadata.empty()) {
                parent.lastBadHtml = item.uri;
            }
            // Empty metadata still reaches showTrackInfo, which then shows the title with a blank
            // stream section.
            parent.showTrackInfo(item, metadata);
        }

        public final void onTrackInfoError(String message) {
            // A status page that could not be read is recorded, so isNewBadHtml skips it next time.
            parent.lastBadHtml = item.uri;
            parent.showTrackInfoError();
        }
    }

    /**
     * AsyncTask that reconciles the cache service's per-track records with the playlist away from
     * the main thread, returning true when any record changed so onPostExecute can redraw the
     * list. It reads the activity's playlist, audioService and cacheService fields directly from
     * the background thread.
     */
    final class CacheStateUpdater extends AsyncTask {
        Audio250787 activity;

        protected final Object doInBackground(Object[] args) {
            boolean needsPlaylistReload = false;
            // Nothing is checked without both a playlist and a cache service, and the result stays
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service connected, play states are fixed too; without it, the else
                // branch only corrects downloaded flags.
                if (activity.audioService != null) {
                    final boolean isPlaylistNowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's current item, so that no row of this list is judged to be the
                    // one playing.
                    final AudioItem nowPlayingItem = isPlaylistNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it
                    // between tracks.
                    for (int i=0; i<trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String file = item.uri;
                            final boolean isNowPlaying = item.matches(nowPlayingItem);
                            if (activity.cacheService.hasItem(file)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    // A downloaded record is reset when caching is off, the uri is
                                    // empty, or the cached file no longer exists on disk, and the
                                    // list is marked for a redraw.
                                    if (!cachingEnabled || activity.cacheService == null ||
                                            file == null || file.length() <= 0 ||
                                            !(new File(activity.cacheService.getPath(file)).exists())) {
                                        // Get rid of any leftover delete-on-exit keys
                                        activity.cacheService.setDownloaded(file, false);
                                        needsPlaylistReload = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued tracks start downloading unless
                                // they are live streams or not downloadable; the two false flags
                                // match the no-autoplay download of menu group 12.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistNowPlaying || !isNowPlaying) {
                                        activity.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                        needsPlaylistReload = true;
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING from
                            // isStreaming, or PAUSED, and this runs whether or not the cache
                            // service already had a record for it.
                            if (isPlaylistNowPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    final boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                        needsPlaylistReload = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                        needsPlaylistReload = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()){
                                    activity.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    needsPlaylistReload = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int trackCount = activity.playlist.size();
                    for (int i=0; i<trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String file = item.uri;
                            if (activity.cacheService.hasItem(file)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    if (!cachingEnabled || activity.cacheService == null ||
                                            file == null || file.length() <= 0 ||
                                            !(new File(activity.cacheService.getPath(file)).exists())) {
                                        // Get rid of any leftover delete-on-exit keys
                                        activity.cacheService.setDownloaded(file, false);
                                        needsPlaylistReload = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(needsPlaylistReload);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread once the scan finishes; a cancelled task or an unchanged result
         * leaves the list as it is.
         */
        protected final void onPostExecute(Object result) {
            boolean needsPlaylistReload = (Boolean)result;
            if (!isCancelled() && needsPlaylistReload) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service's list is this
     * screen's list, so broadcasts about another screen's playback change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action)) {
                    final String playerStateStr = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
                    final int playerType = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
                    // STATE must be the exact name of a PlaybackState constant, because valueOf
                    // throws for any other string and for null.
                    switch (AudioService.PlaybackState.valueOf(playerStateStr)) {
                        // Preparing: shows the service's now-playing text, switches to pause,
                        // stops blinking and resets the bar and time to zero before the new
                        // track's duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            // Show playback info
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Show playback info
                            refreshSeekBar();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped: the seek bar is looked up again if needed, the time reset,
                        // blinking stopped with the time left visible, and the title cleared
                        // unless it already reads no_track.
                        case Stopped:
                            // Hide playback info
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Redrawn after every state change so each row's state shows the new playback
                    // state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        final int position = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped is blanked, unless the title currently shows
                    // no_track, so a stopped player is not relabelled with a track name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState()==AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title; a broadcast without a message leaves the
                    // title unchanged.
                    final String errorText = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service's results; the load and expand branches install the
     * new list and refresh both the UI and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the old list with the
                // service's; a service without a list also counts, and it then receives the loaded
                // list below.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences and override whatever the loaded file holds, so
                // the user's last choice wins.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist loadedPlaylist = Audio250787_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshSeekBar();
                    // Re-checked after the swap, so a paused service playing this list starts the
                    // time blinking again.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            AudioService.PlaybackState.Paused == audioService.getState()) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so one is built from the resource arrays, and its
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist expandedPlaylist = Audio250787_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when no expanded list was returned.
                hideRefreshAction();
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner; a missing STATUS extra
                // or another status leaves the screen unchanged.
                String statusStr = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Creates the adapter on first use with this activity as row click listener and context menu
     * builder, and later only swaps in the current playlist. The scroll position comes from
     * getPreferences, the activity's own file, which is separate from the mode preferences. A
     * pending start is handled last.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250787));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different list;
                // a service already playing is left alone, but the pending flag is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Returns the stored REPEAT_MODE, or OFF when none is stored; a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // valueOf returns a constant or throws, so this chain runs only when no preferences object
        // was returned.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Returns the stored PLAYLIST_MODE, or SEQUENTIAL when none is stored; the fallback chain
     * below is reached only when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * NO_POSITION from findFirstCompletelyVisibleItemPosition means no row is fully visible, and
     * it is stored as 0. Player state and current track are stored only when there is a list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * False when the service or the screen's list is missing; most control paths use it to decide
     * between commanding the service and changing the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 there is no runtime write-settings grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone, while PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, does not; it hides the ringtone entry and refuses a ringtone request.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrackAt(position);
            final String EVENT_PREFIX = getEventPrefix();
            final String actTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250787_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" theme name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play needs the connected service; before onServiceConnected the tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String EVENT_PREFIX = getEventPrefix();
                    final String actTitle = getActivityTitleForAnalytics();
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
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the list's, matching what the icon
                // shows.
                final Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode currentMode = getRepeatMode();
                switch(currentMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        // An id of -1 goes straight to the superclass.
        if (position != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = getNowPlayingText(item);
                                // An item with no usable text is shared as the listening_to string
                                // around the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            boolean liveStream = item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Groups 11 and 12 differ only in the autoplay flag; live streams and
                            // non-downloadable items are skipped, and without a bound cache
                            // service the request goes as a DOWNLOAD intent instead.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                }
                                else {
                                    final Intent intent = new Intent(
                                            "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                final String EVENT_PREFIX = getEventPrefix();
                                final String actTitle = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                }
                                else {
                                    final Intent intent = new Intent(
                                            "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case 14:
                    playTrackAt(position);
                    final String EVENT_PREFIX = getEventPrefix();
                    final String actTitle = getActivityTitleForAnalytics();
                    return true;
                case 15:
                    playTrackAt(position);
                    final String PREFIX = getEventPrefix();
                    final String TITLE = getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing; other rows return true with no effect.
                        boolean shouldPause = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (shouldPause) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (shouldStop) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        // For the current track the service seeks to 0 and the cached position is
                        // reset; for any other row only the cached position is reset, which needs
                        // the cache service, and the list redraws only when something was reset.
                        boolean shouldRefresh = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean didRefresh = false;

                        if (shouldRefresh) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            didRefresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                                didRefresh = true;
                            }
                        }
                        if (didRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Without a bound cache service the delete goes through a DELETE
                            // intent for the item's uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                final Intent intent = new Intent(
                                        "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio250787_activity_title);

        final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady later looks up as music_controls.
            controls.setInflatedId(View.NO_ID);
            final View inflatedView = controls.inflate();
            // If inflation returns nothing, the stub itself is hidden so no empty space remains.
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore UI from bundle
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a fetch was running, so the playlist is loaded with a
            // maximum age of 0.
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // A manager already loading, for example after a rotation mid-load, skips a second load;
        // its result still arrives by broadcast.
        if (!Audio250787_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio250787_track_types, R.array.Audio250787_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same playlist id is used in expandPlaylist and the asset folder fallback, so
                // the lists they build are recognised as the same playlist.
                playlistExpander.playlistId = "Audio250787/playlist_731732_495624_250787";
                final Playlist.PlaylistExpander tracks = playlistExpander.fromResources(this,
                        R.array.Audio250787_track_files, R.array.Audio250787_track_titles,
                        R.array.Audio250787_track_descriptions, R.array.Audio250787_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // A resource-built list is ready at once, so the adapter is filled here without
                // waiting for a broadcast.
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio250787_track_types,
                        R.array.Audio250787_track_files);
                // On a fresh start during a running load, the refresh flag is set from the
                // resource arrays because no bundle holds it.
                needsRefresh = playlistExpandable;
            }
            if (Audio250787_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout bannerAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerAdContainer);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a loader is set; once a result has arrived and
                        // cleared it, cancelling leaves the flow to the posted runnable.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }});
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                final String EVENT_PREFIX = getEventPrefix();
                final String actTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // With a prepared service the text is built from its now-playing text, skipping
                // empty text and no_track, plus the uri for a web link; otherwise from the list's
                // current item. Empty text falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        final int track = playlist.getCurrentIndex();
                        if (track != -1) {
                            shareText = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshAdapter can scroll back after
        // recreation or reload.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted because the text was just set and has no layout
                            // yet; scrolling now would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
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
        } else if (id == 3) {
            // No pending item, for example after it was cleared before the dialog came back, ends
            // with the error toast.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Only the asset and URL tasks fill in the tags, so a live stream shows none.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                boolean liveStream = item.type.isLiveStream();
                if (liveStream) {
                    // A live stream is fetched only when its uri differs from lastBadHtml.
                    // Otherwise the info dialog opens with empty metadata, which leaves the stream
                    // section blank.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        final TrackDownloadListener listener = new TrackDownloadListener(this, item);
                        final HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try {
                            final String file = item.uri;
                            // Asset paths are relative to the list's folder when it has one.
                            // Example: folder "music" and file "a.mp3" open "music/a.mp3".
                            // Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
                            // the one the screen builds it with.
                            final String folder = playlist != null ? playlist.folder : "Audio250787/playlist_731732_495624_250787";
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + file;
                            } else {
                                path = file;
                            }
                            AssetFileDescriptor afd;
                            // openFd throws IOException when the asset path cannot be opened as a
                            // descriptor; the catch clears the loader state and posts
                            // TrackInfoRunnable, which shows title and description only.
                            afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is read from its uri
                        // by the URL task.
                        final UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem checkItem = shuffleMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkItemId;
                switch (repeat) {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
        // with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio250787_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state of any project-specific UI elements
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a connection exists or is pending; the service is
        // created if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores bindService's result, so a failed bind leaves the flag false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // resets the field, so they never stack across starts.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Called again here because the seek bar may have been cleared in onStop; without the
        // service it is only disabled.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio250787_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding while only a bind is pending also withdraws that request, so no connection
        // arrives after stop.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyThemeColors(int textColor) {
        // With -1 the tint is the toolbar theme's text color, and it stays at its last value if
        // the theme attribute is not set; any other value is used as given.
        if (textColor == -1) {
            final int themeAttr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarTint = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, themeAttr));
            }
        }
        else {
            toolbarTint = textColor;
        }

        // Set controls color according to state
        accentColor = toolbarTint;
        final int themeAttr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveTheme(this, themeAttr), toolbarTint);
        }

        ImageView image;

        image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }
    }

    private void setRingtone(int itemIndex, int ringtoneType) {
        // External storage must be mounted before anything else. Then a valid row, not a live
        // stream, and a phone for a plain ringtone are needed before SetRingtoneService gets the
        // item, the list folder and the type; each failure becomes a long toast naming the sound
        // type.
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void refreshSeekBar() {
        // Looked up again on every call since onStop clears it. The bar is enabled only while the
        // service plays this list.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // A prepared track sets the maximum to its duration, shows a title when none is
                // cached, and starts the once-a-second updater while playing; an unprepared one
                // just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list;
                        // progress changes set by the code are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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

                // Reached only after the check at 2352 confirmed the service exists.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to a readable name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String text;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return text;
    }

    private void setTrackTitle(String text) {
        // The status is stored before the view check so it is saved even when the title view is
        // not present.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to build the list from the resource arrays. It first hands the
        // manager, through a static setter, a playlist carrying the id, source, modes and owner,
        // then starts the service with the array ids and asks it to save the result. The answer
        // arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
        final Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250787_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio250787/playlist_731732_495624_250787";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio250787_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250787_track_files);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250787_track_titles);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250787_track_descriptions);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250787_track_types);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250787_playlist.json");
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the expand result or an expand error hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The manager saves the list set through its static setter, so that is set before the SAVE
        // intent is sent.
        final Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250787.PlaylistManager.action.SAVE", null, this, Audio250787_PlaylistManager.class);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250787_playlist.json");
        Audio250787_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Stores the pending code and row, then asks the user first. OK opens the system
        // write-settings screen with request code 50, handled in onActivityResult; cancel, back or
        // another button clears the pending values.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user for the WRITE_SETTINGS permission
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app's package, so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.galrimex.via.vallen.kalhonahoo"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is kept in progressPending and onCreateOptionsMenu
        // shows the spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        // Clears progressPending even when no menu item exists, so a request that has not been
        // shown yet is dropped.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    private void showMessage(String msg) {
        // Empty messages are ignored; otherwise the one toast gets the new text and is shown
        // again.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
}
