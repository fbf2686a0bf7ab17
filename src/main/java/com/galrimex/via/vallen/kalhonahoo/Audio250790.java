/*
 * Runs a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next requests as intents to a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers three broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache sync task and undoes those
 * bindings and registrations, so broadcast-driven UI updates arrive only between the two. Playback
 * state comes back through AudioServiceReceiver and a one-second seek poll, while playlist loads
 * and expansions run in Audio250790_PlaylistManager and report through PlaylistManagerReceiver.
 * Shuffle and repeat choices live in shared preferences and are read back whenever a decision
 * depends on them.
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

import com.galrimex.via.vallen.kalhonahoo.CacheItem.CacheState;
import com.galrimex.via.vallen.kalhonahoo.Playlist.RepeatMode;
import com.galrimex.via.vallen.kalhonahoo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself three times to PlaylistAdapter in refreshList: as context, as the row-click
 * listener and as the context-menu builder. Row taps arrive in onItemClick and long-press menus in
 * onCreateItemContextMenu.
 */
public class Audio250790 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
	// Private constants
	private static final int TIMER_DELAY_MSECS = 1000;
	/**
	 * Request code for the system write-settings screen. It stays apart from the permission
	 * request codes 1 to 3 and is handled in onActivityResult, not in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
	 * group and the row index as its item id, and onContextItemSelected reads both back the same
	 * way, switching on the group.
	 */
	private static final int IDM_PLAY_AS_RINGTONE = 1;
	private static final int IDM_PLAY_AS_NOTIFICATION = 2;
	private static final int IDM_PLAY_AS_ALARM = 3;
	private static final int IDM_SHARE = 4;
	private static final int IDM_TRACK_INFO = 6;
	private static final int IDM_SAVE_TRACK_AND_PLAY = 11;
	private static final int IDM_SAVE_TRACK = 12;
	private static final int IDM_CANCEL_DOWNLOAD = 13;
	private static final int IDM_PLAY_TRACK = 14;
	private static final int IDM_PLAY_IN_COLLECTION = 15;
	private static final int IDM_PAUSE_PLAYING_TRACK = 16;
	private static final int IDM_STOP_PLAYING_TRACK = 17;
	private static final int IDM_REWIND_TRACK = 18;
	private static final int IDM_DELETE_CACHED_TRACK = 19;
	/**
	 * Managed-dialog ids used with showDialog and removeDialog. onCreateDialog builds both
	 * dialogs; onPrepareDialog fills the info dialog and, for the waiting dialog, starts the
	 * background fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;
	// Private static fields
	private static boolean sFirstRun = true;
	/**
	 * Static, so one helper serves every instance of this screen; here it is consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	// Private fields
	int appNameId = -1;
	/**
	 * Sound code 1 to 3 from the context menu, with its list row in pendingTrackIndex, held
	 * across permission prompts. -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from PodcastPreferences at the start of each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily by showToast and then reused, so a quick run of mode changes
	 * replaces the visible text instead of queueing a new toast for each change.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as ARGB white at alpha 0xDF and are replaced in applyToolbarTheme.
	 * defaultIconColor tints the transport controls and active indicators, and themeIconColor
	 * tints the shuffle and repeat indicators while they are off.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	private int themeIconColor = 0xDFFFFFFF;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. The bind is asynchronous,
	 * so most methods check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Takes bindService's return value in onStart and becomes true again in onServiceConnected. It
	 * therefore means that a bind was requested, not that the service is connected yet.
	 */
	private boolean cacheBound;
	/**
	 * These switches all start true. Each one gates both adding its entry in
	 * onCreateItemContextMenu and acting on that entry in onContextItemSelected.
	 */
	private boolean showRingtoneItems = true;
	private boolean showNotificationItems = true;
	private boolean showAlarmItems = true;
	private boolean showShareItems = true;
	private boolean showShareAction = true;
	/**
	 * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills its
	 * fields, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Flipped on each blink tick. The value decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Loader callbacks post their dialog and toast
	 * work through it so that work runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Started by the cache service connection and cancelled in onStop, whose cancel ends its row
	 * loop early.
	 */
	private CacheSyncTask cacheSyncTask;
	// Track info dialog state
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog. They are saved in onSaveInstanceState and read back in
	 * onCreate so the dialog can be refilled after recreation, together with trackInfoScrollY for
	 * its scroll position.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for the waiting dialog reads it, and it is
	 * saved as a parcelable while a fetch is pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running loader. The waiting dialog's cancel listener and onDestroy cancel it through
	 * this reference.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * The last live-stream URI whose info fetch was cancelled or failed; it is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment showTrackInfo opens the info dialog until OK or cancel clears it. It is
	 * saved across recreation, and when restored it makes onCreate load the playlist with a zero
	 * age limit.
	 */
	boolean showingTrackInfo;
	// Non-static fields
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	// General-use fields
	private Playlist playlist;
	/**
	 * True when the track resources describe a playlist that the manager must load or expand. When
	 * it is false, onCreate builds the playlist directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next onServiceConnected or refreshList starts track 0 and then clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed. While it is null, startRefreshAnimation only records a request.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Records a spin that was requested while no menu item existed. onCreateOptionsMenu starts the
	 * spin once the item appears, and the flag is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Last text given to setTrackTitle. It is saved so the title survives recreation, and it is
	 * compared with the no_track string to decide whether a stop or a text change blanks the
	 * title.
	 */
	private String statusText;
	private int toolbarColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheConnection cacheConnection;
	private SeekBar seekBar;

	/**
	 * Makes the current-time text blink while playback is paused. Each tick flips its visibility,
	 * and stopBlinking forces it visible again afterwards.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * isPlaying, so the loop ends by itself after a pause or stop.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means none is known, so the label shows 0:00. SeekBar
					// clamps the -1 progress to 0.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, TIMER_DELAY_MSECS);
					}
				}
			}
		}
	};

	/**
	 * Receives both the bind from onStart and the rebind from playTrackAt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast to ServiceBinder works only for a binder handed out by a service in this
			// same process, which wraps a reference to the service object.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service holds no playlist, or an empty one, it takes this screen's playlist.
			// If it holds the same playlist, this screen adopts the service's instance so both
			// share one current index and state. A different playlist is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Adopt the service's instance of this playlist
						playlist = currentPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// Starting track 0 waits for the connection because playTrackAt does nothing
				// without audioService.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connects the cache service, which tracks download and play marks for each playlist URI.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			// Hands the cache service this screen's cache data file name, then starts
			// CacheSyncTask to reconcile the cache records with the current playlist and player.
			cacheService.queueLoad("Audio250790_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio250790.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache connection is dropped along with the service connection.
			cacheConnection = null;
		}
	};

	// Nested classes
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the player's broadcasts onto the seek bar, the time labels, the title and the
		 * play and pause buttons.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState state;
			String action = intent.getAction();
			// Every action is ignored unless the service is playing this screen's playlist, so
			// broadcasts about another screen's playback leave this UI alone.
			if (isPlayingCurrentPlaylist()) {
				if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
					intent.getIntExtra(
							"com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the service's now-playing text, switches to the pause
						// button, stops blinking and resets the position to 0:00 before the new
						// track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// On stop the title is blanked unless it already shows the no_track text,
						// which is kept.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// After any state change every row is rebound so the rows reflect the new
					// player state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While the player is stopped, real
					// text is blanked instead unless the title already reads no_track, which keeps
					// this in line with the Stopped case above.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService stays true only when the service is bound and either holds no playlist
			// or holds this same playlist. In every other case another playlist is playing, and it
			// is not replaced.
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// The stored shuffle and repeat settings override whatever modes the loaded
				// playlist carried.
				RepeatMode repeatSetting = loadRepeatMode();
				ShuffleMode shuffleSetting = loadShuffleMode();
				Playlist newPlaylist = Audio250790_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatSetting;
					playlist.shuffleMode = shuffleSetting;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The adopted playlist is written back at once through the manager's SAVE
					// action.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager reports that nothing was loaded, expansion rebuilds the
				// playlist from the track resources.
				expandPlaylist();
			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Works like PLAYLIST_LOADED except that no save is sent here, because
				// expandPlaylist already asks the manager to save after expanding, and the seek
				// bar and blink refresh are skipped. The refresh spinner stops in either case.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				RepeatMode repeatSetting = loadRepeatMode();
				ShuffleMode shuffleSetting = loadShuffleMode();
				Playlist newPlaylist = Audio250790_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatSetting;
					playlist.shuffleMode = shuffleSetting;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted on,
					// and it stops the refresh spinner.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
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
			} else if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each URI with the playlist
	 * and the player. It clears the downloaded flag when caching is off or the file is gone,
	 * starts queued auto-downloads, and moves PLAYING, STREAMING and PAUSED marks onto the track
	 * that is actually current. It returns whether any record changed, so that onPostExecute
	 * rebinds the list once.
	 */
	final class CacheSyncTask extends AsyncTask {
		// Package-private fields
		Audio250790 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheMusicFiles = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is playing a different playlist, AudioItem.empty() stands
					// in as the comparison item for every row.
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					// isCancelled is checked on each row, so the cancel from onStop ends the loop
					// early.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.matches(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								if (cacheItem.downloaded) {
									// A record marked downloaded is reset when caching is turned
									// off or when its file no longer exists at the cache path.
									if (!cacheMusicFiles || !activity.hasCachedFile(uri)) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								// Auto-download starts only for QUEUED items that are downloadable
								// and not live streams, passing the same two flags that
								// IDM_SAVE_TRACK passes.
								if (autoDownload && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(
												item.uri,
												false, false);
									}
								} else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any row other than the
									// current track of this playlist is reset to STOPPED.
									if (!playingCurrentPlaylist || !currentTrack) {
										activity.cacheService
												.setStatus(uri,
														CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's mark then follows the player: STREAMING or
							// PLAYING while playing, and PAUSED while paused. A stopped player
							// leaves the mark as the steps above set it.
							if (playingCurrentPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setStatus(uri,
														CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService
												.setStatus(uri,
														CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService
											.setStatus(uri,
													CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the downloaded flags are checked.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								if (cacheItem.downloaded) {
									if (!cacheMusicFiles || !activity.hasCachedFile(uri)) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// Boxed so the flag can pass through the raw AsyncTask's Object result.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object param) {
			// The list is rebound only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) param;
			if (!isCancelled() && changed
					&& activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Private methods
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" and leaves out any missing part. For example, title
		// Song, artist Band and album Live with no year gives "Song (Band, Live)". A web link then
		// appends its URI after a space, and an untitled item uses its URI alone.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				// The URI is appended only for titled items, because an untitled item's text
				// already is its URI.
				if (item.isWebLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// The result is wrapped in the listening_to format string, and is "" when the inner text
		// is empty.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	/**
	 * Last step of the sound chain. When storage write access is already granted, it calls
	 * setAsSound at once, mapping codes 1, 2 and 3 to ringtone, notification and alarm. Otherwise
	 * it requests the permission, first showing an explanation when the system asks for a
	 * rationale. The answer returns to onRequestPermissionsResult with the sound code as the
	 * request code.
	 */
	private void ensureStoragePermission(int soundType, int listIndex) {
		// The pair is stored before any dialog or request, because the permission result and the
		// return from the settings screen carry only a request code. pendingTrackIndex is the
		// only record of which row was chosen, and -1 in either field means nothing is pending.
		pendingRequestCode = soundType;
		pendingTrackIndex = listIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog attaches this one listener to both buttons, so the
						// switch tells OK apart from Cancel.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
										.requestPermissions(
												Audio250790.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String prompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, onOK, onCancel);
			} else {
				// With no rationale needed, the request goes straight to the system dialog.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			switch (soundType) {
				case 1:
					setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared here because the work has already finished synchronously.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays in the background. A PlaylistExpander
	 * with this screen's id, stored modes and owner class becomes the manager's current playlist,
	 * and the EXPAND intent names the four resource arrays and the file to save to afterwards. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio250790_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio250790/playlist_731732_495624_250790";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The builder's playlist is placed in the manager's static slot before the EXPAND intent
		// is sent.
		Audio250790_PlaylistManager
				.setCurrentPlaylist(builder.build());
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio250790_track_files);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio250790_track_titles);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio250790_track_descriptions);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio250790_track_types);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME",
				"Audio250790_playlist.json");
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * First step on devices where this app cannot yet write system settings. It stores the pending
	 * pair and offers the system settings screen, and onActivityResult continues the chain from
	 * there. Declining or cancelling clears the pair.
	 */
	private void ensureWriteSettingsPermission(final int soundType, int listIndex) {
		pendingRequestCode = soundType;
		pendingTrackIndex = listIndex;
		DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Intent settingsActivityIntent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						settingsActivityIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen opens for this app's package. Its return arrives in
						// onActivityResult under REQUEST_WRITE_SETTINGS, where the pending pair is
						// resumed.
						settingsActivityIntent.setData(Uri.parse("package:com.galrimex.via.vallen.kalhonahoo"));
						startActivityForResult(settingsActivityIntent,
								REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, onOK, onCancel);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
	 * keeps one adapter. It then scrolls to the row that savePlaylistPosition stored, or to 0 when
	 * none was stored.
	 */
	private void refreshList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio250790));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean currentPlaylistIsRefreshed = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// A pending refresh starts track 0 when the player is stopped, or when it is
					// paused on a different playlist. A paused same playlist is left alone so its
					// position survives.
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsRefreshed)) {
						playTrackAt(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Swaps the refresh action for a progress layout when the menu item exists. Otherwise it sets
	 * refreshSpinning so onCreateOptionsMenu starts the spin later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Saves through the manager: the playlist goes into the manager's static slot, and the SAVE
	 * intent carries the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.action.SAVE", null,
				this, Audio250790_PlaylistManager.class);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME",
				"Audio250790_playlist.json");
		Audio250790_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis as the age limit. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.action.LOAD", null,
				Audio250790.this, Audio250790_PlaylistManager.class);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME",
				"Audio250790_playlist.json");
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Both null and TrackMetadata.empty() mean no stream metadata, so only the title and
		// description are filled.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, trackInfoTitle becomes the item title, a blank line and then the
			// song. For example, item Radio and song Tune give "Radio", an empty line, then
			// "Tune".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero online flag reads as online.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// The description always comes from the playlist item, whatever the metadata holds.
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task references at once, so a later cancel of the waiting dialog finds nothing to
	 * cancel. It then posts the dialog swap to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					fillTrackInfo(item, metadata);
					// A fresh result always opens scrolled to the top; only a restored dialog uses
					// a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A fetch that failed ends the wait with a long toast instead of the info dialog.
	 */
	private void showTrackInfoError() {
		removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
		Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	// Keeps the service's playlist position in step with a freshly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.syncState();
				// Remapping is needed only when the service's playlist differs from this screen's.
				// If it is a different playlist altogether, the method returns and the service is
				// left alone.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while the item at that index is the
					// track the service is actually on. Otherwise the current item is looked up in
					// the new list, first as an item and then by URL, giving -1 when it is absent.
					int currentPlaylistIndex = currentPlaylist.getCurrentIndex();
					if (currentPlaylistIndex == -1
							|| !AudioItem.isSameTrack(currentPlaylist.getItem(currentPlaylistIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentPlaylistIndex = newPlaylist.indexOf(currentItem);
							if (currentPlaylistIndex == -1) {
								currentPlaylistIndex = newPlaylist.indexOfUrl(currentItem.uri);
							}
						} else {
							currentPlaylistIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentPlaylistIndex)) {
						newPlaylist.setCurrentIndex(currentPlaylistIndex);
					}
				}
				// The new playlist records the player's state even when no index was remapped, and
				// the service then takes the new playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Checks each precondition before handing off to SetRingtoneService: external storage is
	 * mounted, a playlist exists, the row is valid, the item is not a live stream, and a ringtone
	 * needs a phone radio. Each failure shows a long toast instead.
	 */
	private void setAsSound(int listIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(listIndex) ? playlist
						.getItem(listIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type. Its outcome comes back as RINGTONE_SET or ERROR
						// broadcasts.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view on first use and caches it for later calls.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist index, hands the playlist to the service and sends its play action with
	 * TRACK_INDEX. Both audioService and an item at the row must exist; if either is missing, only
	 * the index changes.
	 */
	private void playTrackAt(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null ? adapter
				.getItem(listIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					Audio250790.this,
					audioService.getClass());
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar reload the title from the
			// service.
			trackTitleView = null;
			int flags = Context.BIND_AUTO_CREATE;
			// When not bound, it binds with the play intent. This covers a connection that dropped
			// after audioService was set.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, flags);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Fetches the seek bar afresh each time, because onStop drops it. The bar is enabled only
	 * while the service plays this screen's playlist. Once the track is prepared, it takes its max
	 * and position from the service, sets both time labels and starts seekUpdater while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// A position or duration of -1 shows as 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, TIMER_DELAY_MSECS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist plays. The setProgress calls
				// from the poll and the receiver arrive with fromUser false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Returns the bar and the time label to the start without touching the bar's enabled state.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time text visible after stopping, because the last tick may have hidden it. It
	 * does nothing until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Stores the first fully visible row, using 0 when the call returns -1, in this activity's
	 * private preferences. The player state name and current track go alongside it, and
	 * refreshList reads listIndex back.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", pos);
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons shows. Pause shows only while this screen's
	 * playlist is playing, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty messages are skipped. Otherwise the shared toast's text is replaced and the
	 * toast is shown.
	 */
	private void showToast(String message) {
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

	/**
	 * Below API 23 (M) there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A value of -1 means no swatch text color is known. The color then comes from the toolbar
	 * theme's text color when that theme exists, and otherwise keeps its current value.
	 */
	private void applyToolbarTheme(int bestTextColor) {
		if (bestTextColor == -1) {
			int targetThemeResourceId = ThemeAttributes.getResourceId(this,
					R.attr.toolbar_theme);
			if (targetThemeResourceId != 0) {
				defaultIconColor = ThemeAttributes
						.getTextColor(ThemeAttributes.resolveTheme(this,
								targetThemeResourceId));
			}
		} else {
			defaultIconColor = bestTextColor;
		}
		// themeIconColor takes the theme's secondary text color, falling back to defaultIconColor.
		// The transport controls and time labels get the primary color, and the shuffle and repeat
		// indicators get the secondary one.
		themeIconColor = defaultIconColor;
		int targetThemeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (targetThemeResourceId != 0) {
			themeIconColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.resolveTheme(this, targetThemeResourceId),
					defaultIconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultIconColor);
		}
		ImageView prevTrack = (ImageView) findViewById(R.id.prev);
		if (prevTrack != null) {
			prevTrack
					.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextTrack = (ImageView) findViewById(R.id.next);
		if (nextTrack != null) {
			nextTrack
					.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultIconColor);
		}
	}

	/**
	 * True when no TelephonyManager is available or when the phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's playlist. It then
	 * updates the indicator, stores the mode under PLAYLIST_MODE and toasts the message if one is
	 * given.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist;
		currentPlaylist = (audioService != null ? audioService.getPlaylist()
				: null);
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// When the service holds the very instance adopted in onServiceConnected, the
				// first shuffle above has already reordered it. The second shuffle is skipped
				// while hasSameOrder reports equal orders, so one list is not shuffled twice.
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// This named preferences file is shared with loadShuffleMode and loadRepeatMode, unlike
		// getPreferences, which holds the scroll position.
		SharedPreferences appPrefs = getSharedPreferences(
				"com.galrimex.via.vallen.kalhonahoo.AudioActivity",
				MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Throws for anything except the three RingtoneManager types, so callers must pass only those.
	 */
	private String getSoundTypeName(int ringtoneType) {
		final String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF when it is unset. A stored string that is not a
	 * RepeatMode name makes valueOf throw.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences appPrefs = getSharedPreferences(
				"com.galrimex.via.vallen.kalhonahoo.AudioActivity",
				MODE_PRIVATE);
		if (appPrefs != null) {
			repeatMode = RepeatMode.valueOf(appPrefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// The fallbacks run only when no preferences object is returned. They try the playlist,
		// then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences appPrefs = getSharedPreferences(
				"com.galrimex.via.vallen.kalhonahoo.AudioActivity",
				MODE_PRIVATE);
		if (appPrefs != null) {
			shuffleMode = ShuffleMode.valueOf(appPrefs.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Lowercases "Audio" and appends a suffix, giving audio_event.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Records the text in statusText even when the view is missing, so the text can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * False while the service is unbound or no playlist exists. Otherwise the playlists are
	 * compared with isSamePlaylist, not by reference.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * onYes serves both buttons, so it must check which one was pressed. onCancel covers back
	 * presses and other cancels.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onYes,
			DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(prompt).setPositiveButton(android.R.string.ok, onYes).setNegativeButton(android.R.string.cancel, onYes)
				.setOnCancelListener(onCancel).create();
		dialog.show();
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
	 * defaultIconColor. OFF shows the plain repeat icon in themeIconColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.getColor(
							this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(themeIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the playlist, then stores it so loadRepeatMode returns
	 * it from now on.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences appPrefs = getSharedPreferences(
				"com.galrimex.via.vallen.kalhonahoo.AudioActivity",
				MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable, while the other modes also reset it to the
	 * shuffle icon.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(defaultIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the path the service
	 * gives for it exists. The background sync task calls it.
	 */
	private boolean hasCachedFile(String uri) {
		boolean hasCachedFile = false;
		if (cacheService != null) {
			if (uri != null && uri.length() > 0) {
				String fileName = cacheService.getPath(uri);
				File file = new File(fileName);
				if (file.exists()) {
					hasCachedFile = true;
				}
			}
		}
		return hasCachedFile;
	}

	private boolean hasNewHtml(String url) {
		// Returns false for the URI whose last live-stream info fetch was cancelled, failed or gave
		// nothing useful, so that fetch is not tried again.
		boolean hasNewHtml = url != null && !url.equals(lastBadHtml);
		return hasNewHtml;
	}

	// Overrides
	@Override
	public final void onItemClick(int listIndex) {
		// Negative row indexes are ignored.
		if (listIndex >= 0) {
			playTrackAt(listIndex);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		// Each entry uses an IDM constant as its group and the row as its item id. The ringtone
		// entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row holds an item.
				menu.add(IDM_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItems && hasPhoneService()) {
				menu.add(IDM_PLAY_AS_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItems) {
				menu.add(IDM_PLAY_AS_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItems) {
				menu.add(IDM_PLAY_AS_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItems) {
				menu.add(IDM_SHARE, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio250790_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			// Return from the write-settings screen. If access is now granted and the pending pair
			// is intact, the chain continues to the storage permission step. Otherwise the pair is
			// dropped.
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode == -1
							|| pendingTrackIndex == -1) {
					} else {
						ensureStoragePermission(pendingRequestCode,
								pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Play hands this screen's playlist to the service and plays its current index, or 0
			// without a playlist. Pause and stop only send actions. Previous and next go through
			// the service while it plays this playlist; otherwise they move the playlist's index
			// and rebind the rows.
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio250790.this,
							audioService.getClass());
					intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio250790.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio250790.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio250790.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio250790.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
				// playlist's field.
				ShuffleMode current = loadShuffleMode();
				if (current == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(
								RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id is the row index set in onCreateItemContextMenu. An id of -1 goes straight
		// to the superclass.
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			int groupId = item.getGroupId();
			// Each sound entry goes through the write-settings step only while the app cannot yet
			// write settings. Either way the chain ends in ensureStoragePermission with code 1, 2
			// or 3.
			switch (groupId) {
				case IDM_PLAY_AS_RINGTONE:
					if (showRingtoneItems) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, listIndex);
						} else {
							ensureWriteSettingsPermission(1, listIndex);
						}
					}
					break;
				case IDM_PLAY_AS_NOTIFICATION:
					if (showNotificationItems) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, listIndex);
						} else {
							ensureWriteSettingsPermission(2, listIndex);
						}
					}
					break;
				case IDM_PLAY_AS_ALARM:
					if (showAlarmItems) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, listIndex);
						} else {
							ensureWriteSettingsPermission(3, listIndex);
						}
					}
					break;
				case IDM_SHARE:
					if (showShareItems) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								// With no usable text, the share names the app instead.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(
											R.string.listening_to,
											AppInfo.getAppName(this,
													appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case IDM_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Only records the item and shows the waiting dialog; onPrepareDialog
							// for that dialog starts the fetch.
							pendingItem = audioItem;
							showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
					break;
				case IDM_SAVE_TRACK_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
							// With the cache service bound, the download is requested directly.
							// Otherwise the DOWNLOAD intent starts the service with the same URI
							// and autoplay set.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent startDownloadIntent = new Intent(
										"com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startDownloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI",
										audioItem.uri);
								startDownloadIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY",
										true);
								startService(startDownloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case IDM_SAVE_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent startDownloadIntent = new Intent(
										"com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startDownloadIntent.putExtra(
										"com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI",
										audioItem.uri);
								startDownloadIntent.putExtra(
										"com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
								startService(startDownloadIntent);
							}
						}
					}
					break;
				case IDM_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case IDM_PLAY_TRACK:
					playTrackAt(listIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case IDM_PLAY_IN_COLLECTION:
					playTrackAt(listIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case IDM_PAUSE_PLAYING_TRACK:
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the current row of the playlist the service
						// is playing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, Audio250790.this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case IDM_STOP_PLAYING_TRACK:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio250790.this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case IDM_REWIND_TRACK:
					if (audioService != null && playlist != null) {
						boolean updateNeeded = false;
						// Rewind seeks the player to 0 only for the current row of the playing
						// playlist. For any other row it resets just the cache's saved position,
						// and the rows rebind whenever something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(listIndex), 0);
							}
							updateNeeded = true;
						} else {
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(listIndex), 0);
								updateNeeded = true;
							}
						}
						if (updateNeeded) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case IDM_DELETE_CACHED_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent startIntent = new Intent(
										"com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI",
										audioItem.uri);
								startService(startIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass's answer directly, skipping handled.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio250790_activity_title);
		// Fills the music-controls stub; if inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The stub has id music_controls, and View.NO_ID lets the inflated root keep its
			// own id. onToolbarSwatchReady looks up music_controls as a LinearLayout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean switchingLayouts = false;
		// Restores the dialog, title and menu state written by onSaveInstanceState, using the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track-info dialog or fetch was in progress before recreation.
			switchingLayouts = showingTrackInfo || (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// While the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built from the resource arrays and shown at once. While the manager is
		// busy, this waits for its broadcast, recomputing the expandable flags only on a first
		// create and spinning during an expansion.
		if (!Audio250790_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio250790_track_types,
					R.array.Audio250790_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// The limit is 0 when recreating with a track-info dialog; otherwise it is
				// 24 hours.
				if (showingTrackInfo || switchingLayouts) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.playlistId = "Audio250790/playlist_731732_495624_250790";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
						R.array.Audio250790_track_files,
						R.array.Audio250790_track_titles,
						R.array.Audio250790_track_descriptions,
						R.array.Audio250790_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio250790_track_types,
						R.array.Audio250790_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio250790_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the display's rotation at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no swatch color yet, so the colors come from the toolbar theme;
		// onToolbarSwatchReady may apply them again later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// DIALOG_TRACK_INFO wraps the inflated info layout in an AlertDialog, and both OK and
		// cancel clear showingTrackInfo. DIALOG_WAITING_FOR_TRACK_INFO is an indeterminate
		// progress dialog whose cancel stops the running loader.
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder = builder.setCancelable(true);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, onYes);
				builder = builder.setOnCancelListener(onCancel);
				dialog = builder.create();
				break;
			case DIALOG_WAITING_FOR_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Acts only while a loader is still running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);
		// The share action is pinned to the toolbar with its icon, or removed entirely.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only when refreshing is needed. A spin requested before the
		// menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running info loader so its callbacks do not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first, then expands the playlist again from
				// the resources.
				savePlaylistPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Audio250790.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The shuffle items apply the mode and then report unhandled, so the superclass also
			// sees them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.share: {
				String trackTitle = "";
				// Share prefers the service's now-playing text once a track is prepared, skipping
				// the no_track text and adding the URI for web links. Next it uses the playlist's
				// current item, and last the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isWebLink()) {
							if (trackTitle.length() > 0) {
								trackTitle += " ";
							}
							trackTitle += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackTitle = buildNowPlayingText(audioItem);
				}
				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameId));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				this.startActivity(sendIntent);
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and current track every time the screen leaves the foreground.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		// Fills the info layout from the trackInfo fields each time the dialog is shown.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows track_has_no_title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional section hides its heading, line and text together when its field
				// is null or empty, and shows all three otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the saved offset is applied after the scroller has laid
							// out its content.
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(
											0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
			// Showing the waiting dialog starts the fetch. Live streams use HtmlTrackInfoTask,
			// assets use AssetInfoTask and all other items use UrlTrackInfoTask.
			AudioItem item = pendingItem;
			// With nothing pending, the waiting dialog is removed in a posted runnable.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
							pendingItem = null;
						}
					});
				}
			} else if (item.type.isLiveStream()) {
				// Only the asset and URL tasks read tags, so a stream shows none.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// A live stream whose last fetch was cancelled, failed or gave nothing useful shows
				// the dialog without metadata instead of fetching again.
				if (!hasNewHtml(item.uri)) {
					showTrackInfo(item, TrackMetadata.empty());
				} else {
					pendingItem = item;
					TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
						@Override
						public final void onLoadFinished(final boolean cancelled) {
							if (cancelled) {
								lastBadHtml = item.uri;
							}
							// Task references are cleared only while pendingItem is still this
							// item, so a newer fetch started in the meantime keeps its own.
							if (pendingItem == item) {
								trackInfoTask = null;
								pendingItem = null;
							}
							// On the main thread the waiting dialog goes away. A cancel also
							// removes the info dialog and shows no_track_info, while otherwise an
							// info dialog already marked as showing is shown again.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
										if (cancelled) {
											removeDialog(DIALOG_TRACK_INFO);
											Toast.makeText(
													Audio250790.this,
													R.string.no_track_info,
													Toast.LENGTH_LONG)
													.show();
										} else if (showingTrackInfo) {
											showDialog(DIALOG_TRACK_INFO);
										}
									}
								});
							}
						}

						@Override
						public final void onMetadataRetrieved(final TrackMetadata metadata) {
							// A page with nothing useful is recorded too, so it is not fetched again.
							if (metadata == TrackMetadata.empty()) {
								lastBadHtml = item.uri;
							}
							showTrackInfo(item, metadata);
						}

						@Override
						public final void onTrackInfoError(String message) {
							// A status page that could not be read is not fetched again.
							lastBadHtml = item.uri;
							showTrackInfoError();
						}
					};
					// Fetches the stream URI in the background and reports through the callback
					// above.
					HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(
							callback);
					trackInfoTask = htmlTask;
					htmlTask.execute(new String[] { item.uri });
				}
			} else {
				pendingItem = item;
				TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
					@Override
					public final void onLoadFinished(final boolean cancelled) {
						// Same bookkeeping as the live-stream callback, except that no URI is
						// marked bad here.
						if (pendingItem == item) {
							trackInfoTask = null;
							pendingItem = null;
						}
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
									if (cancelled) {
										removeDialog(DIALOG_TRACK_INFO);
										Toast.makeText(
												Audio250790.this,
												R.string.no_track_info,
												Toast.LENGTH_LONG)
												.show();
									} else if (showingTrackInfo) {
										showDialog(DIALOG_TRACK_INFO);
									}
								}
							});
						}
					}

					@Override
					public final void onResponse(String title, String album, String artist, String year,
							TrackMetadata metadata) {
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						// Non-live tracks never show stream metadata; passing null makes
						// fillTrackInfo fill only the title and description, beside the tags above.
						showTrackInfo(item, null);
					}

					@Override
					public final void onTrackInfoError(String message) {
						showTrackInfoError();
					}
				};
				// Asset items open from the app's assets under the playlist folder; for example,
				// folder F and file a.mp3 open F/a.mp3. The descriptor then goes to AssetInfoTask.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(
							callback);
					trackInfoTask = assetTask;
					try {
						String assetFile = item.uri;
						// Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
						// the one the screen builds it with.
						String baseFolder = playlist != null ? playlist.folder : "Audio250790/playlist_731732_495624_250790";
						if (baseFolder != null && !"".equals(baseFolder)) {
							assetFile = baseFolder + "/" + assetFile;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetFile);
						assetTask.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
									pendingItem = null;
									removeDialog(DIALOG_TRACK_INFO);
									Toast.makeText(
											Audio250790.this,
											R.string.no_track_info,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					// Other items are read from their URI by UrlTrackInfoTask.
					UrlTrackInfoTask urlTask = new UrlTrackInfoTask(
							callback);
					trackInfoTask = urlTask;
					urlTask.execute(new String[] { item.uri });
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem shuffleModeMenuItem = shuffleModeMenu
						.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int repeatButtonId;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatButtonId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatButtonId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatButtonId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeMenuItem = repeatModeMenu
						.findItem(repeatButtonId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			// These request codes are the menu sound codes 1, 2 and 3 passed by
			// ensureStoragePermission. Each maps to the RingtoneManager type that setAsSound
			// expects: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so code 3 becomes 4.
			// The chosen row survives the system dialog only in pendingTrackIndex.
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// The pending pair is cleared whatever the outcome, including for request codes passed to
		// the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload on restart. EXPANDED status expands again; SAVED
		// reloads the file if it is at most 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio250790_PlaylistManager
					.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being retained across a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a fetch is pending, and the scroll offset only while the
		// info dialog shows. onCreate reads the same keys back.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// This key must stay identical to the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindService connects asynchronously, and serviceBound only becomes true in
		// onServiceConnected. serviceBinding therefore marks a bind that is already in flight, so
		// a second onStart before the callback does not bind again. onStop unbinds and then clears
		// both flags together.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			int flags = Context.BIND_AUTO_CREATE;
			Intent intent = new Intent(
					"com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, Audio250790.this,
					AudioService.class);
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, flags);
		}
		// cacheBound takes whether bindService accepted the request.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters and nulls
		// all three, so every onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250790.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service is not connected yet, the bar stays disabled; onServiceConnected calls
		// updateSeekBar again when the bind completes.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio250790_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancelling ends the sync loop at its next row check, and onPostExecute then skips the
		// rebind.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when only a bind is in flight, which also drops that pending connection.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		// These two cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int bestTextColor) {
		// -1 means no swatch background, so the controls keep their background. The text color is
		// applied either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bestTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout; onCreate's view lookups after super.onCreate run against
		// it.
		setContentView(R.layout.audio_main);
	}

}
