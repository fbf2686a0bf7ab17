/*
 * Drives a music screen that lists a playlist, controls playback through a bound AudioService and
 * tracks per-track cache state through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio250777_PlaylistManager to load or expand it,
 * and the manager's broadcasts come back through PlaylistManagerReceiver, which folds the result
 * into the list and hands it to the service. onStart binds both services and registers three
 * receivers. onStop saves the playlist, cancels the sync task, unbinds both services and
 * unregisters the receivers, so the connection flags and receivers are valid only between those
 * two calls. Shuffle and repeat modes live in shared preferences and are mirrored into both the
 * local playlist and the service's playlist. Ringtone, notification and alarm actions pass through
 * a write-settings step and a storage-permission step, which carry a pending request code and
 * track index between callbacks.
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
import android.support.v4.content.ContextCompat;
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

public class Audio250777 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and "material".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text given to setStatusText, kept even when the title view is missing. It is saved
     * under "StatusText", and the receiver compares it with the no_track string to decide whether
     * a stop clears it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the last service after an unbind. Every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return of bindService in onStart and again in onServiceConnected; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is created and started each time the cache service connects; onStop cancels it
     * before unbinding the cache service that its background loop reads.
     */
    private PlaybackSyncTask syncTask;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its children, and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved on rotation, reset to 0 for
     * each newly fetched track, and applied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as the
     * parcelable "GettingTrackInfo", so a recreated activity can start the fetch again;
     * showTrackInfo and showTrackInfoError clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching info for pendingTrackItem; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoLoader pendingTrackTask;
    /**
     * URI of the last live stream whose status page gave no data or failed. The loader listeners
     * write it, and hasNewBadHtml compares against it so that page is not requested again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It picks the loading path in onCreate, the refresh in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag.
     */
    private boolean resumeAfterLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps its refresh item; start and stop of the refresh
     * animation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress before the menu item exists, so
     * onCreateOptionsMenu can replay it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel clear
     * it, and onSaveInstanceState uses it to save the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Replaced by the service's own instance when onServiceConnected finds the same playlist
     * there, and by the manager's result when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheConnection cache;
    /**
     * The seek bar and the labels below are looked up lazily and cached. onStop clears the seek
     * bar and title view so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameId = -1;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm, or -1 for none. It survives the round trip to
     * the system settings screen (request 50) and the permission dialog, whose callbacks do not
     * carry it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that the pending ringtone action applies to; it is -1 whenever
     * pendingRequestCode is -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Starting colors only; applyThemeColors replaces both from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true once connected. serviceBinding turns true when a bind is requested,
     * so onStart and playTrackAt do not issue a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected;
     * none is changed elsewhere in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread, whichever thread
     * the loader callbacks arrive on.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Bind callbacks for the player service: on connect it reconciles this screen's playlist with
     * whatever the service is already holding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder, and its serviceRef yields the service instance.
            // audioService must be set before updateSeekBar, which reads it.
            Audio250777.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio250777.this.serviceBound = true;
            Audio250777.this.updateSeekBar();
            // A screen reopened on a paused service resumes blinking the time label.
            if (Audio250777.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio250777.this.startBlinking();
            }
            if (Audio250777.this.playlist != null && Audio250777.this.audioService != null) {
                Playlist servicePlaylist = Audio250777.this.audioService.getPlaylist();
                // The service may already be holding a playlist. If it is the same playlist, this
                // screen adopts the service's instance so both share the current index and order.
                // If it is a different non-empty playlist, it is left alone. If the service has
                // none or an empty one, it is given this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio250777.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio250777.this.playlist = servicePlaylist;
                        // Each handover or adoption resets the service's error count and turns off
                        // auto resume.
                        Audio250777.this.audioService.errorCount = 0;
                        Audio250777.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio250777.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio250777.this.audioService.setPlaylist(Audio250777.this.playlist);
                    Audio250777.this.audioService.errorCount = 0;
                    Audio250777.this.audioService.setAutoResume(false);
                }
                // A deferred request to start the first track is honoured once a playlist and
                // service are both present, then cleared.
                if (Audio250777.this.resumeAfterLoad) {
                    Audio250777.this.playTrackAt(0);
                    Audio250777.this.resumeAfterLoad = false;
                }
            }
            // The indicators are redrawn from the stored preferences, which may differ from the
            // modes carried by the service's playlist.
            Audio250777.this.updateShuffleIndicator(Audio250777.this.getShuffleMode());
            Audio250777.this.updateRepeatIndicator(Audio250777.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            Audio250777.this.serviceBound = false;
        }
    };

    /**
     * Bind callbacks for the cache service: on connect it loads the cache file and starts a
     * reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio250777.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio250777.this.cacheBound = true;
            // The cache data file is queued first, then a new sync task is given this activity as
            // owner before execute, because doInBackground reads the playlist and both services
            // through owner.
            Audio250777.this.cacheService.queueLoad("Audio250777_cache.dat");
            Audio250777.this.syncTask = new PlaybackSyncTask();
            Audio250777.this.syncTask.owner = Audio250777.this;
            Audio250777.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio250777.this.cacheBound = false;
            // The cacheService reference is kept. Only the bound flag and cache are cleared.
            Audio250777.this.cache = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // A tick can arrive before the label has been looked up, in which case nothing
            // changes.
            if (Audio250777.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
                if (Audio250777.this.blinkVisible) {
                    Audio250777.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio250777.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes ticks alternate. With blinkVisible starting false,
                // the first tick hides the label, the second shows it, and so on.
                Audio250777.this.blinkVisible = !Audio250777.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself every 1000
     * ms for as long as the service reports playing. After a pause it stops, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio250777.this.audioService != null) {
                if (Audio250777.this.seekBar != null) {
                    int seekPosition = Audio250777.this.audioService.getPosition();
                    // A position of -1 still goes to the bar, while the label shows 0:00 instead
                    // of a formatted time.
                    if (seekPosition != -1) {
                        Audio250777.this.seekBar.setProgress(seekPosition);
                        Audio250777.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio250777.this.seekBar.setProgress(seekPosition);
                        Audio250777.this.setCurrentTimeText("0:00");
                    }
                    if (Audio250777.this.audioService.isPlaying()) {
                        Audio250777.this.seekBar.postDelayed(Audio250777.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share label. For example, title "Intro", artist "Band", album "Live" and no year
     * give "Intro (Band, Live)". With isWebLink the URL follows after a space, and an
     * untitled track uses only its URL. A label passes through R.string.listening_to; none gives "".
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                label = title;
                // Other combinations follow the same order, artist then album then year: album and
                // year alone give "Intro (Live, 1999)", a year alone gives "Intro (1999)", and
                // none of the three leaves just "Intro".
                if (hasArtist || hasAlbum || hasYear) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }

                if (track.isWebLink()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + track.uri;
                }
            } else {
                // An untitled track with no URI leaves the label empty, so the method returns ""
                // and callers fall back to the app name.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    label = track.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of the ringtone chain, after write-settings. The pending code and index are
     * stored first, because the rationale dialog and onRequestPermissionsResult read them rather
     * than the arguments. When permission is already granted, the action runs at once. Otherwise
     * the system request goes out, after a rationale dialog when the platform asks for one.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            // Every answer except positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio250777.this.pendingRequestCode = -1;
                                Audio250777.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is the stored pending code, so
                                // onRequestPermissionsResult sees 1, 2 or 3 and maps it back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio250777.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio250777.this.pendingRequestCode);
                                break;
                            default:
                                Audio250777.this.pendingRequestCode = -1;
                                Audio250777.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio250777.this.pendingRequestCode = -1;
                        Audio250777.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No rationale needed: the request goes straight to the system, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // When permission is already granted, the action runs at once. Request code 3 maps to
            // TYPE_ALARM, while codes 1 and 2 map to TYPE_RINGTONE and TYPE_NOTIFICATION.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending state is cleared after the immediate action, because no permission
            // callback will follow to clear it.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds and reaches the manager as MAX_AGE_MILLISECS. Callers pass 0 or
     * DateUtils.DAY_IN_MILLIS (24 hours). Results arrive as broadcasts handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        // The FILENAME extra is the same file name that savePlaylist and expandPlaylist pass, so
        // loads read the file those calls write.
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.LOAD", null,
                this, Audio250777_PlaylistManager.class);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME",
                "Audio250777_playlist.json");
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * empty() is compared by identity, so only that exact instance or null counts as no metadata.
     * Artist, album and year are left as the fetch set them: the tags from the asset or URL task, else empty.
     */
    private void fillTrackInfo(AudioItem track, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With song text, the title becomes the track title, two line separators, then the
            // song: track "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = track.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = track.title;
            }
            // Five lines, each separated by the platform line separator with none at the end:
            // online or offline status, current and unique listeners, peak listeners, max
            // listeners, then bitrate. Any nonzero online value counts as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = track.title;
            this.trackInfoShoutcast = "";
        }
        // The description comes from the track whether or not metadata arrived.
        this.trackInfoDescription = track.description;
    }

    /**
     * Final step of a successful fetch. The pending fields are cleared at once, so the progress
     * dialog's cancel listener and onSaveInstanceState no longer see a fetch in progress. The
     * dialog swap is posted to the handler, so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and drops it from the managed
                    // dialogs, so it is not recreated on the next restore.
                    Audio250777.this.removeDialog(3);
                    Audio250777.this.fillTrackInfo(track, metadata);
                    // The scroll offset is reset before showDialog(2), because onPrepareDialog
                    // posts a scroll to this value.
                    Audio250777.this.trackInfoScrollY = 0;
                    Audio250777.this.showingTrackInfo = true;
                    Audio250777.this.showDialog(2);
                    Audio250777.this.hasNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * A fetch that failed ends the wait with a long toast instead of the info dialog.
     */
    private void showTrackInfoError() {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        removeDialog(3);
        Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * SHUFFLE only recolours the button and keeps its current drawable; SEQUENTIAL and any other
     * mode restore the shuffle drawable in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both copies of the playlist, redraws the indicator, stores the
     * mode and optionally toasts. The local playlist is shuffled whenever SHUFFLE is chosen. The
     * service's playlist is shuffled again only when there is no local playlist or hasSameOrder
     * against it returns false.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // PLAYLIST_MODE in this file is what getShuffleMode and onPrepareOptionsMenu read back.
        // commit writes before returning, so the next read sees the new mode.
        SharedPreferences sharedPrefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE for getRepeatMode. A null or empty toastText shows no
     * toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both buttons, so listeners tell them apart by whichButton. The
     * cancel listener covers back presses and touches outside the dialog, which fire no button.
     */
    private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only while playing with the service on this activity's playlist; otherwise
     * play is shown. The hidden button is GONE, so only one of the two buttons takes space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isServicePlayingPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. With lastBadHtml null, any URL
     * passes; a null URL never does, so there is nothing to fetch.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null && !url.equals(this.lastBadHtml));
    }

    /**
     * First step of the ringtone chain on devices that gate system settings. After confirmation,
     * the system write-settings screen for this package opens with request code 50.
     * onActivityResult then continues into requestStoragePermission using the stored code and
     * index, or clears them if access was not given.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio250777.this.pendingRequestCode = -1;
                        Audio250777.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrimex.via.vallen.kalhonahoo"));
                        Audio250777.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio250777.this.pendingRequestCode = -1;
                        Audio250777.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio250777.this.pendingRequestCode = -1;
                Audio250777.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's playlist does not match this screen's old playlist and is not
                // the same playlist as the new one, the service is playing something else and
                // keeps it.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing. Otherwise the playing item is searched for in the new list,
                    // first as an item and then by URI. For example, a track playing at index 4 of
                    // the old list and found at index 2 of the new one makes 2 the new current
                    // index.
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    if (serviceTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceTrack),
                            this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            serviceTrack = newPlaylist.indexOf(nowPlaying);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUrl(nowPlaying.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    // A track not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The new playlist takes the service's playback state, so saving or redrawing it
                // reflects what is actually playing.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached whenever the service exists and did not return early above, including when
            // the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current one. Null or empty text
     * shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the control colours from either the toolbar theme or a swatch. A titleTextColor of -1
     * means no swatch colour, so the active colour comes from the toolbar theme's text colour. The
     * inactive colour is the theme's secondary text colour relative to the active one, falling
     * back to the active colour when the theme has none. Shuffle and repeat start in the inactive
     * colour until their indicators are updated.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, themeResId));
            }
        } else {
            this.activeColor = titleTextColor;
        }

        this.inactiveColor = this.activeColor;

        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeAttributes.resolveTheme(this, themeResId);
            this.inactiveColor = ThemeAttributes.getSecondaryTextColor(themeContext, this.activeColor);
        }

        ImageView tmpView = (ImageView) findViewById(R.id.play);
        if (tmpView != null) {
            tmpView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tmpView = (ImageView) findViewById(R.id.pause);
        if (tmpView != null) {
            tmpView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        tmpView = (ImageView) findViewById(R.id.prev);
        if (tmpView != null) {
            tmpView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tmpView = (ImageView) findViewById(R.id.next);
        if (tmpView != null) {
            tmpView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tmpView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tmpView != null) {
            tmpView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tmpView = (ImageView) findViewById(R.id.indicator_repeat);
        if (tmpView != null) {
            tmpView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, then
     * the type rules. Only then does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type. Each failure shows a long toast naming the reason.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }
                if (track != null) {
                    // Live streams cannot be set, and a ringtone is refused on devices without
                    // telephony.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current, then starts it through the service. The track is read from the
     * adapter, so nothing plays before refreshList has installed one, or without a service.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);

            Intent playerIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            // The index travels as TRACK_INDEX, and the playlist was handed over just above, so
            // the service resolves the index against this list.
            playerIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", index);
            startService(playerIntent);

            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // fill it with the service's now-playing text.
            this.trackTitleView = null;

            // The start intent doubles as the bind intent.
            // serviceBinding keeps onStart from binding a second time while this bind is pending.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for the toasts in setAsRingtoneOrSound.
     * Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * The text is stored before the view lookup, so it reaches instance state even when the title
     * view is absent.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it afterwards. A
     * playlist carrying only the id, source, modes and owner class is published through
     * setCurrentPlaylist before the service starts, while the tracks come from the array resource
     * ids in the extras. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio250777_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio250777/playlist_731732_495624_250777";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio250777_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio250777_track_files);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio250777_track_titles);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio250777_track_descriptions);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio250777_track_types);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME",
                "Audio250777_playlist.json");
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use or swaps in the new
     * playlist, restores the scroll position saved by saveListState, and honours a pending
     * resumeAfterLoad.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio250777));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row saved by saveListState; 0 when none was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.resumeAfterLoad && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Evaluated as stopped OR (paused AND a different playlist): a stopped service
                // always starts track 0, a service paused on another playlist also does, and one
                // paused on this playlist keeps its place.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                this.resumeAfterLoad = false;
            }
        }
    }

    /**
     * The stored preference wins, defaulting to OFF when unset. valueOf either returns a mode or
     * throws on an unknown name, so the fallbacks below run only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks run
     * only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * NO_POSITION means no row is fully visible, and it is saved as 0. The playlist's playback state and
     * current index are stored as well. Nothing is saved without a layout manager.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list matches this one. isSamePlaylist is used rather
     * than identity, so a reloaded copy still counts.
     */
    private boolean isServicePlayingPlaylist() {
        return (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Restores the label to VISIBLE, because a blink can stop on an invisible tick.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as capable. PHONE_TYPE_NONE means the device has no
     * telephony.
     */
    private boolean isPhoneCapable() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present, the progress layout replaces its icon at once. Otherwise the
     * request is remembered in refreshAnimating for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshAnimating = false;
    }

    /**
     * Puts the bar at 0 and the label at 0:00, looking the bar up first if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar and syncs it with the service. The bar is enabled only while the
     * service is on this screen's playlist. Once prepared, it takes the duration as its max, shows
     * position and total, and starts progressUpdater when playing. Otherwise the bar is disabled
     * and left as is.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title text is refreshed only after playTrackAt or onStop cleared the
                    // cached view, so it does not overwrite a status set by a broadcast.
                    if (this.trackTitleView == null) {
                        setStatusText(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is reinstalled on each call. It seeks only if the service is still
                // on this playlist at the moment of the drag, but the time label follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio250777.this.audioService != null) {
                            if (Audio250777.this.isServicePlayingPlaylist()) {
                                Audio250777.this.audioService.seekTo(progress);
                            }
                            Audio250777.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Called only inside the enabled branch, so the buttons are left unchanged while
                // the bar is disabled.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager saves whatever playlist was last published through setCurrentPlaylist, so this
     * screen's playlist is published just before the save is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.action.SAVE", null,
                this, Audio250777_PlaylistManager.class);
        intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME",
                "Audio250777_playlist.json");
        Audio250777_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Groups used here: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. A null item still gets the menu under a generic title, but
     * without the info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the refusal
            // in setAsRingtoneOrSound.
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250777_activity_title);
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the system write-settings screen. Its result code is not used;
     * canWriteSettings is checked directly instead. When access was given and a request is
     * pending, the chain continues to the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts the current index, or 0 without a playlist.
     * Prev and next go through the service only while it plays this playlist; otherwise they just
     * move the local cursor and redraw the list without playing. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent playerIntent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    playerIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so a tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. -1 means the item came from
        // elsewhere, and it goes to super.
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // For groups 1 to 3 the chain is write-settings, then storage permission, then
                    // SetRingtoneService. Example: choosing alarm on track 5 with both permissions
                    // already held calls requestStoragePermission(3, 5), which runs
                    // setAsRingtoneOrSound(5, TYPE_ALARM) at once.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent actionIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(index);
                            if (track != null) {
                                // With an empty track label, the share text falls back to
                                // listening_to with the app name.
                                String label = buildTrackLabel(track);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, this.appNameId));
                                }
                                actionIntent = new Intent("android.intent.action.SEND");
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra("android.intent.extra.TEXT", label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (actionIntent != null) {
                            startActivity(actionIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Setting pendingTrackItem before showDialog(3) matters, because
                            // onPrepareDialog(3) reads it to start the fetch.
                            this.pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        // Groups 11 and 12 download only cacheable, non-live tracks, with autoplay
                        // on for 11 and off for 12. A bound cache service is called directly;
                        // otherwise a DOWNLOAD intent with the same URI and autoplay flag starts
                        // the service.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it, nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the chosen row is the service's
                    // current track on this same playlist; other rows do nothing.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean adapterChanged;
                        boolean isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index));
                        // Restarting the current track seeks the player to 0 and resets its cached
                        // position. Another track only has its cached position reset, which needs
                        // the cache service. The list is redrawn only when something changed.
                        if (isCurrentTrack) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(index), 0);
                            }
                            adapterChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(index), 0);
                            adapterChanged = true;
                        } else {
                            adapterChanged = false;
                        }
                        if (adapterChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            if (this.cacheService != null) {
                                // Deleting goes through the bound cache service when present,
                                // otherwise through a DELETE intent to it.
                                this.cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are handed to super and returned directly, skipping the
                    // handled flag below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The content view is set up first (the controls stub, listeners and list), then state is
     * restored, then the playlist source is chosen. If the manager is idle, an expandable playlist
     * starts a manager load while a plain one is built here from the resource arrays and shown at
     * once. If the manager is busy, its result arrives later through PlaylistManagerReceiver,
     * which onStart registers.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio250777_activity_title);

        // The controls are inflated before any lookup below. An inflated id of NO_ID lets the
        // inflated root keep the id from its own layout, which onToolbarSwatchReady looks up as
        // R.id.music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The playback buttons are wired to onClick. Each lookup tolerates a layout without that
        // control.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton tmpView = (ImageButton) findViewById(R.id.prev);
        if (tmpView != null) {
            tmpView.setOnClickListener(this);
        }

        tmpView = (ImageButton) findViewById(R.id.next);
        if (tmpView != null) {
            tmpView.setOnClickListener(this);
        }

        tmpView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tmpView != null) {
            tmpView.setOnClickListener(this);
        }

        tmpView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tmpView != null) {
            tmpView.setOnClickListener(this);
        }

        // The list needs a RecyclerView with id recycler. Fixed size lets it skip relayout when
        // only the item contents change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means the app name resource has not been resolved yet.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean loadedTrackInfo = false;
        // Every key read here is written by onSaveInstanceState under the same name.
        if (state != null) {
            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = state.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                loadedTrackInfo = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            this.statusText = state.getString("StatusText");
            // Restored status text is pushed back into the title view at once.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }

            this.refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // resumeAfterLoad is always false after onCreate, so neither refreshList nor
        // onServiceConnected starts playback on their own here.
        this.resumeAfterLoad = false;

        if (!Audio250777_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250777_track_types,
                    R.array.Audio250777_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // 0 when the track info dialog was showing or being fetched, otherwise 24 hours.
                long maxAge = (this.showingTrackInfo || loadedTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio250777/playlist_731732_495624_250777";
                expander = expander.fromResources(this, R.array.Audio250777_track_files,
                        R.array.Audio250777_track_titles, R.array.Audio250777_track_descriptions,
                        R.array.Audio250777_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // A manager already busy on a fresh start still sets expandability and the refresh
            // item; after a recreation, the restored values are kept.
            if (state == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250777_track_types,
                        R.array.Audio250777_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio250777_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Theme colours are applied now; onToolbarSwatchReady applies them again if a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog: its view is kept in trackInfoView for onPrepareDialog,
     * and both OK and cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress shown
     * while info is fetched; cancelling it stops the loader, drops the pending track and removes
     * the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio250777.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio250777.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel after the fetch already finished finds no task, so the dialog
                        // is not removed a second time.
                        if (Audio250777.this.pendingTrackTask != null) {
                            Audio250777.this.pendingTrackTask.cancel(true);
                            Audio250777.this.pendingTrackTask = null;
                            Audio250777.this.pendingTrackItem = null;
                            Audio250777.this.removeDialog(3);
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
     * Share shows as an always-visible action when enabled and is removed otherwise. Refresh is
     * kept only when needsRefresh, and a refresh animation requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The loader is cancelled here because it reports into this activity. Service unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the list position before expanding, so refreshList can scroll back to it. The
     * repeat items act only with a playlist. The shuffle items return false, so super also sees
     * them through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String label = "";
                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the URL for tracks marked isWebLink. Without a prepared
                // service it uses the playlist's current item, and with neither it uses the app
                // name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isWebLink()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(this.playlist.getCurrentItem());
                }
                String shareText = label.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : label;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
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
     * The list position and playback state are saved on every pause, so refreshList can restore
     * the scroll after a reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * onPrepareDialog runs each time a dialog is shown. For dialog 2 it copies the fetched fields
     * into the info view. For dialog 3 it starts the fetch for pendingTrackItem, choosing a status
     * page loader for live streams, an asset loader for bundled files and a URL loader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, divider and text are shown only when its text is non-empty,
            // and set to GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title string rather
                        // than a blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it applies after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio250777.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // Only the asset and URL tasks fill in the tags.
                this.trackInfoArtist = "";
                this.trackInfoAlbum = "";
                this.trackInfoYear = "";
                // Live streams fetch their status page only when it has not already been recorded
                // as bad. Otherwise the empty metadata shows just the title and description at
                // once.
                if (pendingItem.type.isLiveStream()) {
                    if (hasNewBadHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        HtmlTrackInfoTask trackTask = new HtmlTrackInfoTask(new TrackInfoLoader.Listener() {
                            @Override
                            public void onMetadataRetrieved(TrackMetadata metadata) {
                                // A page with nothing useful is recorded too, so it is not fetched again.
                                if (metadata == TrackMetadata.empty()) {
                                    // Only the exact TrackMetadata.empty() instance counts as no
                                    // data, the same identity test fillTrackInfo uses.
                                    Audio250777.this.lastBadHtml = pendingItem.uri;
                                }
                                Audio250777.this.showTrackInfo(pendingItem, metadata);
                            }

                            @Override
                            public void onTrackInfoError(String message) {
                                // A status page that could not be read is not fetched again.
                                Audio250777.this.lastBadHtml = pendingItem.uri;
                                Audio250777.this.showTrackInfoError();
                            }
                        });
                        this.pendingTrackTask = trackTask;
                        trackTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onResponse(String title, String album, String artist, String year,
                                TrackMetadata metadata) {
                            // The tags are stored before showTrackInfo, so the posted dialog setup
                            // sees them in onPrepareDialog(2).
                            Audio250777.this.trackInfoArtist = artist;
                            Audio250777.this.trackInfoAlbum = album;
                            Audio250777.this.trackInfoYear = year;
                            Audio250777.this.showTrackInfo(pendingItem, metadata);
                        }

                        @Override
                        public void onTrackInfoError(String message) {
                            Audio250777.this.showTrackInfoError();
                        }
                    };

                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.pendingTrackTask = assetTask;
                        try {
                            String filename = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Audio250777/playlist_731732_495624_250777";
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and file "a.mp3" give "audio/a.mp3". Before an expandable playlist
                            // has loaded (a dialog restored on rotation), the folder is the one the
                            // screen builds it with.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // openFd takes the asset path. Failure, such as a missing asset, lands
                            // in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio250777.this.removeDialog(3);
                                        Toast.makeText(Audio250777.this,
                                                Audio250777.this.getString(R.string.track_has_no_info), Toast.LENGTH_SHORT).show();
                                        // A missing asset still opens the info dialog, with null
                                        // metadata, so only the title and description show, after
                                        // a short track_has_no_info toast.
                                        Audio250777.this.showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        this.pendingTrackTask = urlTask;
                        urlTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // A progress dialog with no pending track, for example one restored without
                // "GettingTrackInfo", is removed with a nothing-to-show toast.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio250777.this.removeDialog(3);
                        Toast.makeText(Audio250777.this, Audio250777.this.getString(R.string.toast_nothing_to_show), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the radio
     * marks follow the preferences rather than either playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was interrupted, and it is treated as denied.
        // Codes 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        switch (requestCode) {
            case 1:
                // The pending index is used because the permission result does not carry the track
                // index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to super and
        // denied requests.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An expanded list is expanded again, and a
        // saved one is reloaded with 24 hours as its max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio250777_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marked before the configuration change retains state; the next onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is taken from the live
     * view only while the info dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START intent and player type 0, and binds the cache service.
     * Both answer through their ServiceConnection. Each receiver is created and registered only
     * when missing, because onStop unregisters and clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            // The binding flag is set before bindService, so playTrackAt does not issue a second
            // bind while this one is pending.
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returning true only means the request was accepted; onStop relies on
            // this flag to unbind, even if the connection never completed.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // updateSeekBar runs again from onServiceConnected once the bind completes, so this call
        // only reflects the state known so far.
        updateSeekBar();
    }

    /**
     * Teardown mirrors onStart. The playlist is saved first, while still complete. The sync task
     * is cancelled before the cache service it reads is unbound. Then both services are unbound,
     * the receivers unregistered, the cached views cleared, and the refresh animation stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio250777_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinds a bind that is connected or still pending.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleTextColor) {
        // A bodyColor of -1 means the swatch has no colour, so the controls keep their background;
        // the title colour is applied either way.
        if (bodyColor != -1) {
            this.toolbarColor = bodyColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
     * keep the stored modes, sync it to the service and redraw the list; LOADED also saves it and
     * refreshes the seek bar and blinking. NOT_LOADED falls back to expanding from resources, and
     * an ERROR carrying ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before this.playlist is replaced. It is false without a service or when
                // the service holds a different playlist, and true when the service holds none or
                // the old one. So true implies a non-null service, which the handover below relies
                // on.
                boolean serviceUsingOldPlaylist = true;
                if (Audio250777.this.audioService == null
                        || Audio250777.this.audioService.getPlaylist() != null
                        && !Audio250777.this.audioService.getPlaylist().isSamePlaylist(Audio250777.this.playlist)) {
                    serviceUsingOldPlaylist = false;
                }

                // The modes are read from preferences first and written onto the loaded playlist,
                // so a reload keeps the user's choice rather than the modes stored with the
                // playlist.
                Playlist.RepeatMode prevRepeatMode = Audio250777.this.getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = Audio250777.this.getShuffleMode();

                Playlist loadedPlaylist = Audio250777_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio250777.this.playlist = loadedPlaylist;
                    Audio250777.this.playlist.repeatMode = prevRepeatMode;
                    Audio250777.this.playlist.shuffleMode = prevShuffleMode;

                    Audio250777.this.syncServicePlaylist(Audio250777.this.playlist);

                    Audio250777.this.refreshList();

                    Audio250777.this.updateShuffleIndicator(Audio250777.this.getShuffleMode());
                    Audio250777.this.updateRepeatIndicator(Audio250777.this.getRepeatMode());

                    Audio250777.this.savePlaylist();

                    // A service that was on the old playlist or had none is given the new
                    // instance, even if syncServicePlaylist returned early.
                    if (serviceUsingOldPlaylist) {
                        Audio250777.this.audioService.setPlaylist(Audio250777.this.playlist);
                        Audio250777.this.audioService.errorCount = 0;
                    }

                    Audio250777.this.updateSeekBar();

                    // Blinking resumes when the service is paused on this playlist, as it does on
                    // reconnect.
                    if (Audio250777.this.audioService != null && Audio250777.this.isServicePlayingPlaylist()
                            && Audio250777.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio250777.this.startBlinking();
                    }
                }
            } else if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio250777.this.expandPlaylist();
            } else if ("com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceUsingOldPlaylist = true;
                if (Audio250777.this.audioService == null
                        || Audio250777.this.audioService.getPlaylist() != null
                        && !Audio250777.this.audioService.getPlaylist().isSamePlaylist(Audio250777.this.playlist)) {
                    serviceUsingOldPlaylist = false;
                }

                Playlist.RepeatMode prevRepeatMode = Audio250777.this.getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = Audio250777.this.getShuffleMode();

                Playlist loadedPlaylist = Audio250777_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio250777.this.playlist = loadedPlaylist;
                    Audio250777.this.playlist.repeatMode = prevRepeatMode;
                    Audio250777.this.playlist.shuffleMode = prevShuffleMode;

                    Audio250777.this.syncServicePlaylist(Audio250777.this.playlist);

                    Audio250777.this.refreshList();

                    Audio250777.this.updateShuffleIndicator(Audio250777.this.getShuffleMode());
                    Audio250777.this.updateRepeatIndicator(Audio250777.this.getRepeatMode());

                    if (serviceUsingOldPlaylist) {
                        Audio250777.this.audioService.setPlaylist(Audio250777.this.playlist);
                        Audio250777.this.audioService.errorCount = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to give.
                Audio250777.this.stopRefreshAnimation();
            } else if (!"com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.galrimex.via.vallen.kalhonahoo.Audio250777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus; statuses other
                    // than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio250777.this.stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Follows the player service's broadcasts, but only while the service plays this screen's
     * playlist, so events about another playlist leave the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio250777.this.isServicePlayingPlaylist()) {
                if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
                    intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
                    // Preparing shows the now-playing text with the pause button and a zeroed bar.
                    // Stopped resets progress, shows play and clears the status unless it already
                    // reads no_track. Playing refreshes the seek bar, which restarts
                    // progressUpdater. Paused shows play and blinks the time. Every state change
                    // then redraws the list rows.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (Audio250777.this.audioService != null) {
                                Audio250777.this.setStatusText(Audio250777.this.audioService.getNowPlayingText());
                            }
                            Audio250777.this.updatePlayPauseButtons(true);
                            Audio250777.this.stopBlinking();
                            if (Audio250777.this.seekBar != null) {
                                Audio250777.this.seekBar.setProgress(0);
                            }
                            Audio250777.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio250777.this.resetProgress();
                            Audio250777.this.updatePlayPauseButtons(false);
                            Audio250777.this.stopBlinking();
                            if (Audio250777.this.statusText != null
                                    && !Audio250777.this.statusText.equals(Audio250777.this.getString(R.string.no_track))) {
                                Audio250777.this.setStatusText("");
                            }
                            break;
                        case Playing:
                            Audio250777.this.updateSeekBar();
                            Audio250777.this.updatePlayPauseButtons(true);
                            Audio250777.this.stopBlinking();
                            break;
                        case Paused:
                            Audio250777.this.updatePlayPauseButtons(false);
                            Audio250777.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio250777.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio250777.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
                        Audio250777.this.seekBar.setProgress(seekPosition);
                        Audio250777.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track placeholder. A non-empty text
                    // arriving while the service is stopped blanks the title, unless it already
                    // shows the placeholder. For example, with status "Song A" and a stopped
                    // service, any new text yields "".
                    String nowPlayingText = intent.getStringExtra(
                            "com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio250777.this.audioService != null
                                && Audio250777.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio250777.this.statusText != null
                                && !Audio250777.this.statusText.equals(Audio250777.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio250777.this.getString(R.string.no_track);
                    }
                    Audio250777.this.setStatusText(nowPlayingText);
                } else if (!"com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text; an ERROR without a message leaves it
                    // unchanged. TRACK_CHANGED matches no branch.
                    String errorMessage = intent.getStringExtra(
                            "com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio250777.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist with the file system and the player state.
    final class PlaybackSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because the background loop reads the playlist and both
         * services through it.
         */
        Audio250777 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged;
            // Without a playlist or cache service, nothing is checked and the result is false.
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean alwaysKeepExisting = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player service, each track's cache entry is checked for a missing file,
                // queued downloads may start, and the playing states are made to match the player.
                // Without it, only the file checks run. Each loop stops early once the task is
                // cancelled.
                if (this.owner.audioService != null) {
                    boolean isPlayingPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // playing item, and the isPlayingPlaylist checks below keep it from marking
                    // any row as current.
                    AudioItem nowPlaying = isPlayingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.owner.playlist.size();
                    isChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isNowPlaying = item.matches(nowPlaying);
                            if (this.owner.cacheService.hasItem(id)) {
                                CacheItem cacheInfo = this.owner.cacheService.getItem(id);
                                if (cacheInfo.downloaded) {
                                    // A complete entry stays complete only when alwaysKeepExisting
                                    // is on and its file exists on disk. Otherwise it is marked
                                    // incomplete.
                                    boolean stillDownloaded = alwaysKeepExisting && this.owner.cacheService != null
                                            && id != null && id.length() > 0
                                            && new File(this.owner.cacheService.getPath(id)).exists();
                                    if (!stillDownloaded) {
                                        this.owner.cacheService.setDownloaded(id, false);
                                        isChanged = true;
                                    }
                                }
                                // The state is read from the entry fetched before setDownloaded,
                                // so marking it incomplete does not change which branch runs next.
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // With autoDownload on, queued items that are cacheable and
                                // not live start downloading, without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isNowPlaying)) {
                                    this.owner.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current track's entry takes STREAMING or PLAYING while the
                            // service plays, or PAUSED while paused; other player states leave it
                            // unchanged.
                            if (isPlayingPlaylist && isNowPlaying) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        this.owner.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = this.owner.playlist.size();
                    isChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (this.owner.cacheService.hasItem(id) && this.owner.cacheService.getItem(id).downloaded) {
                                boolean stillDownloaded = alwaysKeepExisting && this.owner.cacheService != null
                                        && id != null && id.length() > 0
                                        && new File(this.owner.cacheService.getPath(id)).exists();
                                if (!stillDownloaded) {
                                    this.owner.cacheService.setDownloaded(id, false);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                isChanged = false;
            }
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when some entry changed and the task was not cancelled in the
         * meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
