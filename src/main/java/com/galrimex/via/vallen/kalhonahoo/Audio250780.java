/*
 * Shows an audio playlist with player controls, playing through a bound AudioService and caching
 * through a bound AudioCacheService. onCreate builds the playlist from resource arrays or asks
 * Audio250780_PlaylistManager to load or expand it, and PlaylistManagerReceiver then installs the
 * result, syncs it with the service's playlist and refreshes the list. onStart binds both services
 * and registers three receivers, which onStop releases again; AudioServiceReceiver turns service
 * broadcasts into seek bar, title and button updates. Repeat and shuffle modes are kept in shared
 * preferences and copied into the activity's playlist and the service. Context menu actions cover
 * playback, downloads, track info and setting a track as a system sound.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also the adapter's item click
 * and context menu callback, so the PlaylistAdapter created in refreshList routes row clicks to
 * onItemClick and menu building to onCreateItemContextMenu.
 */
public class Audio250780 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuBuilder {
	/**
	 * @return Name of the Tracker Activity to be used for Analytics, which will contain the activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio250780_activity_title );
	}
	/**
	 * @return Name of the category of this activity, for use in analytics reports.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; // Do not translate!
	}
	/**
	 * @return String identifying this Event in analytics reports; should not be internationalized, as it should always be named in English.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable( this, "material" );
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	private static boolean autoPlayOnStart = true;
	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
	 * music controls; it stays unset while the swatch reports -1.
	 */
	private int toolbarColor;
	/** Text currently shown as the track title in the player controls. */
	private String statusText;
	/**
	 * Service to handle all audio playback (streaming, on-demand, and internally saved audio) in a single place.
	 */
	private AudioService audioService;
	/**
	 * Created and registered in onStart, unregistered and set back to null in onStop, so a null
	 * value means no registration is active.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService from onStart, and is also set by the connection
	 * callbacks; onStop unbinds the cache service only while this is true.
	 */
	private boolean cacheServiceBound;
	/**
	 * Service to handle all audio cache operations (downloading of audio to files for on-demand, reading of internal audio files,
	 * and clearing of application audio cache).
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is started on each cache service connection; onStop cancels the current one and
	 * drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view: saved in onSaveInstanceState,
	 * restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever a new info dialog
	 * is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill dialog 2 and survive recreation through the saved state; a null or empty
	 * value hides the matching section, except the title, which falls back to the
	 * track_has_no_title string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while progress dialog 3 waits, and is saved
	 * under "GettingTrackInfo" so a recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch in progress for the info dialog; it is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and cleared when a result or error arrives.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Uri of the last live stream whose page fetch failed or returned empty metadata; isNewHtmlUrl
	 * uses it to skip fetching that uri again. It is volatile, so a write from another thread is
	 * seen here.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the resource arrays describe a playlist the playlist manager must expand; such a
	 * playlist is loaded or expanded through the manager, saved in onStop and reloaded in
	 * onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the first track is played once the service connects or the list is refreshed, and
	 * the flag is then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while a configuration change retains this instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should be shown while the refresh menu item does not exist
	 * yet; onCreateOptionsMenu shows the progress once the item is found.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is open; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It can be a different object from the service's playlist, so the
	 * two are compared with isSamePlaylist, and onServiceConnected adopts the service's object
	 * when they match.
	 */
	private Playlist playlist;
	private CacheConnection cacheConnection;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks up the application name resource id, used for the fallback share
	 * text.
	 */
	int appNameRes = -1;
	/**
	 * Sound request waiting on a permission: the context menu group (1 ringtone, 2 notification, 3
	 * alarm) and the track position. Both are set together and reset to -1 together when the
	 * request ends or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Reused by showToast, so successive mode messages update one toast object instead of building
	 * a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Default ARGB colors, replaced by applyToolbarColors; controlColor paints the buttons, texts
	 * and active mode indicators, indicatorColor the inactive indicators.
	 */
	private int controlColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	/**
	 * Binding is set when bindService is called and Bound when the connection arrives; onStart
	 * binds only when both are false, and onStop unbinds when either is set and then clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Feature switches checked by the context menu builder, the context menu handler and the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled on every blinker tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; dialog changes from
	 * fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Activity-to-{@link AudioService} connection
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/**
		 * Called when a connection to the {@link AudioService} has been established.
		 *
		 * @param name The concrete component name of the service that has
		 * been connected.
		 *
		 * @param service The IBinder of the Service's communication channel,
		 * which you can now make calls on.
		 */
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			// The binder holds a reference to the service, which is stored before updateSeekBar
			// runs, because updateSeekBar reads audioService to fill the seek bar and times.
			Audio250780.this.audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			Audio250780.this.audioServiceBound = true;
			Audio250780.this.updateSeekBar();
			// If playback is paused, blink the current time.
			if( Audio250780.this.audioService.getState() == AudioService.PlaybackState.Paused ) {
				Audio250780.this.startBlinking();
			}
			if( Audio250780.this.playlist != null && Audio250780.this.audioService != null ) {
				Playlist servicePlaylist = Audio250780.this.audioService.getPlaylist();
				// A service without a playlist, or with an empty one, receives this screen's
				// playlist; its error count is reset and auto resume turned off.
				if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					Audio250780.this.audioService.setPlaylist( Audio250780.this.playlist );
					Audio250780.this.audioService.errorCount = 0;
					Audio250780.this.audioService.setAutoResume( false );
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's object so both share one current index and state, and the adapter
					// is pointed at it. A different playlist in the service is left untouched.
					if( Audio250780.this.playlist.isSamePlaylist( servicePlaylist ) ) {
						Audio250780.this.playlist = servicePlaylist;
						Audio250780.this.audioService.errorCount = 0;
						Audio250780.this.audioService.setAutoResume( false );
						// Also, inform the current list adapter that the items have changed.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio250780.this.recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				// Auto play waits here when the service was not bound yet; it starts index 0 once
				// and clears the flag so later reconnections do not replay.
				if( Audio250780.this.autoPlayPending ) {
					Audio250780.this.playTrack( 0 );
					Audio250780.this.autoPlayPending = false;
				}
			}
			// The indicators read the saved modes from preferences, so they are refreshed whether
			// or not a playlist exists.
			Audio250780.this.updateModeIndicators();
		}
		/**
		 * Called when a connection to the {@link AudioService} has been lost.
		 *
		 * @param name The concrete component name of the service whose
		 * connection has been lost.
		 */
		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			Audio250780.this.audioServiceBound = false;
		}
	};
	/**
	 * Activity-to-{@link AudioCacheService} connection
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			// The cache service is stored first because the sync task started below reads it from
			// its background thread.
			Audio250780.this.cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			Audio250780.this.cacheServiceBound = true;
			String cacheFileName = "Audio250780_cache.dat";
			// The record file load is queued before the sync task starts checking records against
			// cached files.
			Audio250780.this.cacheService.queueLoad( cacheFileName );
			// The cache records are synced with the playlist once the service is bound.
			Audio250780.this.cacheSyncTask = new CacheSyncTask();
			// The host activity is set before execute, since doInBackground reads the playlist and
			// both services through it.
			Audio250780.this.cacheSyncTask.activity = Audio250780.this;
			Audio250780.this.cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			Audio250780.this.cacheServiceBound = false;
			// The bound flag is cleared so onStop does not unbind a connection that is already
			// gone.
			Audio250780.this.cacheConnection = null;
		}
	};
	/**
	 * Blinker used for the blinking current time indicator in the player controls.
	 */
	private BlinkController blinker = new BlinkController( new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time when blinkVisible is true and hides it otherwise, then
			// flips the flag, so two ticks make one on-off cycle; stopBlinking forces the view
			// visible again.
			if( Audio250780.this.currentTimeView != null ) {
				if( Audio250780.this.blinkVisible ) {
					Audio250780.this.currentTimeView.setVisibility( View.VISIBLE );
				} else {
					Audio250780.this.currentTimeView.setVisibility( View.INVISIBLE );
				}
				Audio250780.this.blinkVisible = !Audio250780.this.blinkVisible;
			}
		}
	} );
	/**
	 * BroadcastReceiver which is notified of events from the {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when the {@link AudioService} broadcasts that the playback state (or position, or now-playing text) has changed.
		 * Updates the UI as appropriate.
		 *
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// events from another playlist never touch these controls.
			if( Audio250780.this.isPlayingCurrentPlaylist() ) {
				if( "com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals( action ) ) {
					String stateString = intent.getStringExtra( "com.galrimex.via.vallen.kalhonahoo.extra.STATE" );
					int playerType = intent.getIntExtra( "com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0 );
					// Enum.valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException for a missing extra, so the STATE extra has to carry a
					// PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
					switch( state ) {
						// A track is being prepared: the title comes from the service, the
						// controls show pause, blinking stops, and the seek bar and time restart
						// at 0:00 until playback begins.
						case Preparing:
							if( Audio250780.this.audioService != null ) {
								Audio250780.this.setTrackTitle( Audio250780.this.audioService.getNowPlayingText() );
							}
							Audio250780.this.updateControls( true );
							Audio250780.this.stopBlinking();
							if( Audio250780.this.seekBar != null ) {
								Audio250780.this.seekBar.setProgress( 0 );
							}
							Audio250780.this.setCurrentTime( "0:00" );
							break;
						// The title is cleared on stop unless it already shows the no_track text,
						// so that placeholder stays visible.
						case Stopped:
							Audio250780.this.resetSeekBar();
							Audio250780.this.updateControls( false );
							Audio250780.this.stopBlinking();
							if( Audio250780.this.statusText != null
									&& !( Audio250780.this.statusText.equals( getString( R.string.no_track ) ) ) ) {
								Audio250780.this.setTrackTitle( "" );
							}
							break;
						// updateSeekBar reloads the duration and, while playing, restarts the
						// once-a-second progress updater.
						case Playing:
							Audio250780.this.updateSeekBar();
							Audio250780.this.updateControls( true );
							Audio250780.this.stopBlinking();
							break;
						// A paused player shows the play button and a blinking current time.
						case Paused:
							Audio250780.this.updateControls( false );
							Audio250780.this.startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = Audio250780.this.recyclerView.getAdapter(); // Update the state display in the list.
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else if( "com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals( action ) ) {
					if( Audio250780.this.seekBar != null ) {
						// The seek bar is only moved while it exists; onStop drops the reference,
						// so positions arriving in the background are ignored.
						int position = intent.getIntExtra( "com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0 );
						Audio250780.this.seekBar.setProgress( position );
						Audio250780.this.setCurrentTime( TimeFormatter.format( position ) );
					}
				} else if( "com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
					String nowPlaying = intent.getStringExtra( "com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT" );
					// Empty text becomes the no_track string. Non-empty text is blanked while the
					// service is stopped and the title shows something other than no_track; for
					// example, stopped with title "Song A", a new text "Song B" leaves the title
					// empty.
					if( nowPlaying == null || nowPlaying.length() == 0 ) {
						nowPlaying = Audio250780.this.getString( R.string.no_track );
					} else if( Audio250780.this.audioService != null
							&& Audio250780.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio250780.this.statusText != null
							&& !( Audio250780.this.statusText.equals( getString( R.string.no_track ) ) ) ) {
						nowPlaying = "";
					}
					Audio250780.this.setTrackTitle( nowPlaying );
				} else if( "com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals( action ) ) {
					// ignore
				} else if( "com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals( action ) ) {
					// Service errors replace the track title; an intent without a message changes
					// nothing.
					String errorMessage = intent.getStringExtra( "com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE" );
					if( errorMessage != null ) {
						Audio250780.this.setTrackTitle( errorMessage );
					}
				}
			}
		}
	}
	/**
	 * BroadcastReceiver for events from the {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}
	/**
	 * BroadcastReceiver for events from the {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Called when the {@link SetRingtoneService} broadcasts that a ringtone has been set or that there was an error setting a ringtone.
		 *
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// No UI update is needed for these events.
			if( !"com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	/**
	 * BroadcastReceiver which is notified of events from the {@link Audio250780_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Called when the {@link Audio250780_PlaylistManager} broadcasts that a playlist has been loaded, expanded or saved, or that an error occurred.
		 * Whenever a new playlist is available, the adapter will be updated with this data.
		 *
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// First, check whether the service is still using the same playlist. If so, it will be updated with the loaded playlist.
				boolean updateService = true;
				// updateService stays true only when the service exists and either has no playlist
				// or holds the same one; && binds tighter than ||, so a null service or a
				// different service playlist clears it. It is decided before the activity's
				// playlist is replaced.
				if( Audio250780.this.audioService == null
						|| Audio250780.this.audioService.getPlaylist() != null
						&& !Audio250780.this.audioService.getPlaylist().isSamePlaylist( Audio250780.this.playlist ) ) {
					updateService = false;
				}
				// Keep the saved repeat and shuffle modes for the playlist in use.
				Playlist.RepeatMode repeatMode = Audio250780.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio250780.this.getShuffleMode();
				// The loaded playlist is read from the manager's static current playlist; null
				// leaves the activity's playlist and the list unchanged.
				Playlist newPlaylist = Audio250780_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					Audio250780.this.playlist = newPlaylist;
					// The saved modes are applied before syncPlaylist, so the playlist handed to
					// the service already carries them.
					Audio250780.this.playlist.repeatMode = repeatMode;
					Audio250780.this.playlist.shuffleMode = shuffleMode;
					// syncPlaylist aligns the new playlist's current track with what the service
					// is playing and hands it to the service, then the list, indicators and saved
					// file are brought up to date in that order.
					Audio250780.this.syncPlaylist( Audio250780.this.playlist );
					Audio250780.this.refreshList();
					Audio250780.this.updateModeIndicators();
					// The loaded playlist is written back through the manager; the expanded branch
					// below skips this because expandPlaylist asks the manager to save after
					// expanding.
					Audio250780.this.savePlaylistToFile();
					if( updateService ) {
						Audio250780.this.audioService.setPlaylist( Audio250780.this.playlist );
						Audio250780.this.audioService.errorCount = 0;
					}
					// Also, update the seek bar accordingly.
					Audio250780.this.updateSeekBar();
					// Paused playback of this playlist is shown by blinking the time, as after a
					// service connection.
					if( Audio250780.this.audioService != null && Audio250780.this.isPlayingCurrentPlaylist() ) {
						if( Audio250780.this.audioService.getState() == AudioService.PlaybackState.Paused ) {
							Audio250780.this.startBlinking();
						}
					}
				}
			} else if( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// Try to expand the list.
				Audio250780.this.expandPlaylist();
			} else if( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// First, check whether the service is still using the same playlist. If so, it will be updated with the expanded playlist.
				boolean updateService = true;
				if( Audio250780.this.audioService == null
						|| Audio250780.this.audioService.getPlaylist() != null
						&& !Audio250780.this.audioService.getPlaylist().isSamePlaylist( Audio250780.this.playlist ) ) {
					updateService = false;
				}
				// Keep the saved repeat and shuffle modes for the playlist in use.
				Playlist.RepeatMode repeatMode = Audio250780.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio250780.this.getShuffleMode();
				Playlist newPlaylist = Audio250780_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					Audio250780.this.playlist = newPlaylist;
					Audio250780.this.playlist.repeatMode = repeatMode;
					Audio250780.this.playlist.shuffleMode = shuffleMode;
					Audio250780.this.syncPlaylist( Audio250780.this.playlist );
					Audio250780.this.refreshList();
					Audio250780.this.updateModeIndicators();
					if( updateService ) {
						Audio250780.this.audioService.setPlaylist( Audio250780.this.playlist );
						Audio250780.this.audioService.errorCount = 0;
					}
				}
				// The refresh progress ends here even when no expanded playlist is available, so
				// it never stays spinning after an expansion broadcast.
				Audio250780.this.hideRefreshAction();
			} else if( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				// Nothing to do.
			} else if(  "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// If there was an error expanding the list, make sure the refresh progress is not shown.
				String statusName = intent.getStringExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS" );
				// An error without a status is ignored; only ERROR_EXPANDING hides the refresh
				// progress, other statuses change nothing here.
				if( statusName != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch( status ) {
						case ERROR_EXPANDING:
							Audio250780.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Background task which checks the cache records of the items in the playlist against the cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Host activity.
		 */
		Audio250780 activity;
		/**
		 * Iterates through the audio items in the playlist, and makes sure that all cached item records are current and have a corresponding file.
		 *
		 * @param args (None)
		 *
		 * @return boolean which is {@code true} if any items' cache state has changed (and, therefore, the list should be refreshed),
		 * or {@code false} if not
		 */
		@Override
		protected final Object doInBackground( Object[] args ) {
			// Runs on a background thread and reads the activity's fields directly; the returned
			// Boolean reaches onPostExecute on the main thread.
			boolean cacheStateChanged = false;
			if( this.activity.playlist != null && this.activity.cacheService != null ) {
				// Both settings are read once per run, so a change made during the run takes
				// effect on the next sync.
				boolean keepDownloads = CacheSettings.isCachingEnabled();
				boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
				if( this.activity.audioService != null ) {
					// Only when the service plays this playlist can an item here be the current
					// track; otherwise every item is matched against AudioItem.empty().
					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist( this.activity.audioService.getPlaylist() );
					AudioItem currentItem = ( isCurrentPlaylist ) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					for( int i = 0; i < itemCount; i++ ) {
						// Cancellation is checked per item, so the cancel in onStop ends the loop
						// early.
						if( isCancelled() ) {
							break;
						}
						AudioItem audioItem = this.activity.playlist.getItem( i );
						if( audioItem != null ) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches( currentItem );
							if( this.activity.cacheService.hasItem( uri ) ) {
								CacheItem cache = this.activity.cacheService.getItem( uri );
								// A downloaded record without its file is marked as not downloaded.
								if( cache.downloaded
										&& !( keepDownloads
										&& this.activity.cachedFileExists( uri ) ) ) {
									this.activity.cacheService.setDownloaded( uri, false );
									cacheStateChanged = true;
								}
								CacheItem.CacheState itemState = cache.state;
								// With auto download on, queued items are downloaded again, except
								// items that are not downloadable and live streams.
								if( resumeQueuedDownloads && itemState == CacheItem.CacheState.QUEUED ){
									if( audioItem.isDownloadable() && !( audioItem.type.isLiveStream() ) ) {
										this.activity.cacheService.download( audioItem.uri, false, false );
									}
								}
								// Playing/streaming items, which are not currently being played/streamed, should show as stopped.
								else if( ( itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING )
										&& ( !isCurrentPlaylist || !isCurrentTrack ) ) {
									this.activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
									cacheStateChanged = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the record as set above. Any such update marks the list for a
							// refresh.
							if( isCurrentPlaylist && isCurrentTrack ) {
								if( this.activity.audioService.isPlaying() ) {
									if( this.activity.audioService.isStreaming() ) {
										this.activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
										cacheStateChanged = true;
									} else {
										this.activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
										cacheStateChanged = true;
									}
								} else if( this.activity.audioService.isPaused() ) {
									this.activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
									cacheStateChanged = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the downloaded-file check runs;
					// playing states are left as recorded.
					int itemCount = this.activity.playlist.size();
					for( int i = 0; i < itemCount; i++ ) {
						if( isCancelled() ) {
							break;
						}
						AudioItem audioItem = this.activity.playlist.getItem( i );
						if( audioItem != null ) {
							String uri = audioItem.uri;
							if( this.activity.cacheService.hasItem( uri ) ) {
								CacheItem cacheItem = this.activity.cacheService.getItem( uri );
								if( cacheItem.downloaded
										&& !( keepDownloads
										&& this.activity.cachedFileExists( uri ) ) ) {
									this.activity.cacheService.setDownloaded( uri, false );
									cacheStateChanged = true;
								}
							}
						}
					}
				}
			}
			// Boxed as an Object because the task uses the raw AsyncTask type.
			return new Boolean( cacheStateChanged );
		}
		@Override
		protected final void onCancelled() {}
		/**
		 * Refreshes the playlist list if any cache state has changed.
		 *
		 * @param result {@code Boolean} which is {@code true} if any cache items need to refresh their UI representation
		 */
		@Override
		protected final void onPostExecute( Object result ) {
			Boolean cacheRefreshNeeded = (Boolean) result;
			// A task cancelled after finishing its work does not refresh the list; the adapter is
			// redrawn only when some cache record changed.
			if( !this.isCancelled() ) {
				if( cacheRefreshNeeded && this.activity.recyclerView != null ) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/** Called when the user clicks one of the player control buttons (such as the Play button). */
	@Override
	public void onClick( View view ) {
		if( view != null ) {
			final int viewId = view.getId();
			if( viewId == R.id.play ) {
				if( this.audioService != null ) {
					// Play first hands this playlist to the service so the track index below
					// refers to it; the index falls back to 0 without a playlist. Nothing happens
					// before the service is connected.
					this.audioService.setPlaylist( this.playlist );
					this.audioService.errorCount = 0;
					Intent startIntent = new Intent( this.audioService.getPlayAction(), null,
							Audio250780.this, this.audioService.getClass() );
					int index = 0;
					if( this.playlist != null ) {
						index = this.playlist.getCurrentIndex();
					}
					startIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", index );
					startIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0 );
					this.startService( startIntent );
					Audio250780.eventName();
					Audio250780.this.getActivityTitleForAnalytics();
				}
			} else if( viewId == R.id.pause ) {
				if( this.audioService != null ) {
					Intent pauseIntent = new Intent( this.audioService.getPauseAction(), null,
							Audio250780.this, this.audioService.getClass() );
					this.startService( pauseIntent );
				}
			} else if( viewId == R.id.stop ) {
				if( this.audioService != null ) {
					Intent stopIntent = new Intent( this.audioService.getStopAction(), null,
							Audio250780.this, this.audioService.getClass() );
					this.startService( stopIntent );
				}
			} else if( viewId == R.id.prev ) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the playlist's current index and redraw the list, without
				// starting playback.
				if( this.isPlayingCurrentPlaylist() ) {
					Intent prevIntent = new Intent( this.audioService.getPreviousAction(), null,
							Audio250780.this, this.audioService.getClass() );
					this.startService( prevIntent );
				} else {
					if( this.playlist != null ) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// Without a playlist there is no index to move, so the user gets an error
						// toast.
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( viewId == R.id.next ) {
				if( this.isPlayingCurrentPlaylist() ) {
					Intent nextIntent = new Intent( this.audioService.getNextAction(), null,
							Audio250780.this, this.audioService.getClass() );
					this.startService( nextIntent );
				} else {
					if( this.playlist != null ) {
						this.playlist.next( Playlist.AdvanceMode.MANUAL );
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( viewId == R.id.indicator_shuffle ) {
				// The shuffle button toggles between the two modes based on the saved mode, not on
				// the playlist's field.
				if( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if( viewId == R.id.indicator_repeat ) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming each new mode.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch( repeatMode ) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Updates the seek bar and the current time from the player position once a second while the player is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The updater posts itself again on the seek bar only while the service is playing, so
			// pausing or stopping ends the chain; updateSeekBar starts it again. A position of -1
			// shows 0:00, and setProgress clamps -1 to the bar's minimum.
			if( Audio250780.this.audioService != null ) {
				if( Audio250780.this.seekBar != null ) {
					int position = Audio250780.this.audioService.getPosition();
					if( position != -1 ) {
						Audio250780.this.seekBar.setProgress( position );
						Audio250780.this.setCurrentTime( TimeFormatter.format( position ) );
					} else {
						Audio250780.this.seekBar.setProgress( position );
						Audio250780.this.setCurrentTime( "0:00" );
					}
					if( Audio250780.this.audioService.isPlaying() ) {
						// Update progress at one-second intervals.
						Audio250780.this.seekBar.postDelayed( Audio250780.this.progressUpdater, 1000L );
					}
				}
			}
		}
	};
	/** Called when the user selects an item in the context menu displayed for items in the playlist list. */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// The item id carries the playlist position and the group id the action; groups 1 to 4 and
		// 6 are added in onCreateItemContextMenu. An id of -1 or an unknown group goes to the
		// superclass.
		final int itemId = item.getItemId();
		if( itemId != -1 ) {
			switch( item.getGroupId() ) {
				case 1: // Set as ringtone
					// The three sound groups share one path: with write-settings permission the
					// storage check follows, otherwise write settings are requested first. The
					// group number is later used as the permission request code and selects the
					// ringtone type.
					if( this.ringtoneEnabled ) {
						if( canWriteSettings() ) {
							requestStorageAccess( 1, itemId );
						} else {
							requestWriteSettings( 1, itemId );
						}
					}
					break;
				case 2: // Set as notification sound
					if( this.notificationSoundEnabled ) {
						if( canWriteSettings() ) {
							requestStorageAccess( 2, itemId );
						} else {
							requestWriteSettings( 2, itemId );
						}
					}
					break;
				case 3: // Set as alarm sound
					if( this.alarmSoundEnabled ) {
						if( canWriteSettings() ) {
							requestStorageAccess( 3, itemId );
						} else {
							requestWriteSettings( 3, itemId );
						}
					}
					break;
				case 4: // Share
					if( this.shareTrackEnabled ) {
						Intent sendIntent = null;
						if( this.playlist != null ) {
							AudioItem audioItem = this.playlist.getItem( itemId );
							if( audioItem != null ) {
								// getNowPlayingText returns "" for an item without title and uri;
								// the share text then names the application instead.
								String nowPlaying = getNowPlayingText( audioItem );
								if( nowPlaying.length() == 0 ) {
									nowPlaying = getString( R.string.listening_to, AppInfo.getAppName( this, this.appNameRes ) );
								}
								sendIntent = new Intent( Intent.ACTION_SEND );
								sendIntent.setType( "text/plain" );
								sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
							} else {
								Toast.makeText( this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if( sendIntent != null ) {
							this.startActivity( sendIntent );
						}
					}
					break;
				case 6: // Track info
					if( this.playlist != null ) {
						AudioItem audioItem = this.playlist.getItem( itemId );
						if( audioItem != null ) {
							audioItem.type.isLiveStream();
							// The item is stored before showDialog(3) because preparing the
							// progress dialog is what starts the fetch, and onPrepareDialog reads
							// trackInfoItem.
							this.trackInfoItem = audioItem;
							showDialog( 3 );
						}
					}
					break;
				case 11: // Download and play
					if( this.playlist != null ) {
						AudioItem audioItem = this.playlist.getItem( itemId );
						// Only downloadable, non-live items are downloaded. A connected cache
						// service is called directly; otherwise the service is started with an
						// intent carrying the uri and an AUTOPLAY flag of true.
						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							if( this.cacheService != null ) {
								this.cacheService.download( audioItem.uri, false, true );
							} else {
								Intent downloadIntent = new Intent( "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", audioItem.uri );
								downloadIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true );
								this.startService( downloadIntent );
							}
							Audio250780.eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // Download
					if( this.playlist != null ) {
						AudioItem audioItem = this.playlist.getItem( itemId );
						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							if( this.cacheService != null ) {
								this.cacheService.download( audioItem.uri, false, false );
								// The break leaves the switch so the intent below is not sent when
								// the connected cache service already started the download.
								break;
							}
							Intent downloadIntent = new Intent( "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false );
							this.startService( downloadIntent );
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs a connected cache service; without one this action does
					// nothing.
					if( this.playlist != null && this.cacheService != null ) {
						AudioItem audioItem = this.playlist.getItem( itemId );
						if( audioItem != null ) {
							this.cacheService.cancelDownload( audioItem.uri );
						}
					}
					break;
				case 14: // Play
				// Groups 14 and 15 both play the item at the given position.
				case 15:
					this.playTrack( itemId );
					Audio250780.eventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause acts only when the service plays this playlist and the item is its
					// current index; choosing pause on any other row does nothing, as does stop
					// below.
					if( this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() )
							&& this.playlist.isCurrentIndex( itemId ) ) {
						this.audioService.errorCount = 0;
						this.audioService.setAutoResume( false );
						Intent pauseIntent = new Intent( this.audioService.getPauseAction(), null,
								Audio250780.this, this.audioService.getClass() );
						this.startService( pauseIntent );
					}
					break;
				case 17: // Stop
					if( this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() )
							&& this.playlist.isCurrentIndex( itemId ) ) {
						this.audioService.errorCount = 0;
						this.audioService.setAutoResume( false );
						Intent stopIntent = new Intent( this.audioService.getStopAction(), null,
								Audio250780.this, this.audioService.getClass() );
						this.startService( stopIntent );
					}
					break;
				case 18: // Back to the start of the track
					if( this.audioService != null && this.playlist != null ) {
						// For the item currently playing, the service seeks to 0 and the cached
						// resume position is reset; for another item only the cached position is
						// reset, and only with a connected cache service. The list is redrawn only
						// if something was reset.
						boolean positionReset = false;
						if( this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( itemId ) ) {
							this.audioService.errorCount = 0;
							this.audioService.setAutoResume( false );
							this.audioService.seekTo( 0 );
							if( this.cacheService != null ) {
								this.cacheService.setPosition( this.playlist.getUri( itemId ), 0 );
							}
							positionReset = true;
						} else if( this.cacheService != null ) {
							this.cacheService.setPosition( this.playlist.getUri( itemId ), 0 );
							positionReset = true;
						}
						if( positionReset ) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete cached file
					if( this.playlist != null ) {
						AudioItem audioItem = this.playlist.getItem( itemId );
						if( audioItem != null ) {
							if( this.cacheService != null ) {
								// Deletion goes to a connected cache service directly, or else
								// through a DELETE intent that starts the service.
								this.cacheService.deleteCachedFile( audioItem.uri );
							} else {
								Intent appIntent = new Intent( "com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class );
								appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", audioItem.uri );
								this.startService( appIntent );
							}
						}
					}
					break;
				default:
					// Groups not listed above are left to the superclass; every listed group
					// returns true, even when its guards skipped the action.
					return super.onContextItemSelected( item );
			}
			return true;
		}
		return super.onContextItemSelected( item );
	}
	/**
	 * Called when the Activity starts up. Sets up the player controls and the list, restores the saved state and
	 * loads (or expands) the playlist.
	 *
	 * @param savedInstanceState object that contains any data that was saved the last time the Activity was shut down, or {@code null}.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setToolbarTitle( R.string.Audio250780_activity_title );
		// The music controls are inflated into a ViewStub.
		ViewStub mediaControlsViewStub = (ViewStub) findViewById( R.id.music_controls );
		if( mediaControlsViewStub != null ) {
			mediaControlsViewStub.setLayoutResource( R.layout.music_controls );
			mediaControlsViewStub.setInflatedId( View.NO_ID );
			if( mediaControlsViewStub.inflate() == null ) {
				mediaControlsViewStub.setVisibility( View.GONE );
	        }
        }
		// Get GUI components for the play and pause actions.
		if( this.playButton == null ) {
			this.playButton = (ImageButton) this.findViewById( R.id.play );
		}
		if( this.playButton != null ) {
			this.playButton.setOnClickListener( this );
		}
		if( this.pauseButton == null ) {
			this.pauseButton = (ImageButton) this.findViewById( R.id.pause );
		}
		if( this.pauseButton != null ) {
			this.pauseButton.setOnClickListener( this );
		}
		// Get other GUI elements for the previous, next, shuffle and repeat actions.
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if( prevButton != null ) {
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if( nextButton != null ) {
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( shuffleIndicator != null ) {
			shuffleIndicator.setOnClickListener( this );
		}
		ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
		if( repeatIndicator != null ) {
			repeatIndicator.setOnClickListener( this );
		}

		// Initialize the list view.
		this.recyclerView = (RecyclerView) this.findViewById( R.id.recycler );
		this.recyclerView.setHasFixedSize( true );
		this.layoutManager = new LinearLayoutManager( this );
		this.recyclerView.setLayoutManager( this.layoutManager );

		// The application name resource is looked up only once per instance.
		if( this.appNameRes == -1 ) {
			this.appNameRes = AppInfo.getAppNameId( this );
		}
		// Get the savedInstanceState information.
		boolean restoringTrackInfo = false;
		// A restored state brings back the track info texts, the status title and the refresh
		// flags; without one, they keep their defaults.
		if( savedInstanceState != null ) {
			this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// restoringTrackInfo is true if the info dialog was open or a track info fetch was under
			// way when the state was saved.
			restoringTrackInfo = this.showingTrackInfo;
			this.lastBad7Html = savedInstanceState.getString( "LastBad7Html" );
			this.trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( this.trackInfoItem != null ) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			this.statusText = savedInstanceState.getString( "StatusText" );
			// The restored status text is put back into the track title at once.
			if( this.statusText != null ) {
				this.setTrackTitle( this.statusText );
			}
			this.startProgressWhenActionReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		this.autoPlayPending = false;
		// If the playlist manager is not already loading the playlist, start loading it (or build it directly when it can't be expanded).
		if( !Audio250780_PlaylistManager.isLoading( this ) ) {
			this.playlistIsExpandable = Playlist.isExpandable( this,
					R.array.Audio250780_track_types, R.array.Audio250780_track_files );
			if( this.playlistIsExpandable ) {
				this.needRefreshAction = true;
				// A saved playlist may be up to DAY_IN_MILLIS (86,400,000 ms) old; while track
				// info is shown or being restored, the maximum age passed is 0.
				long maxAgeMs = DateUtils.DAY_IN_MILLIS;
				if( this.showingTrackInfo || restoringTrackInfo ) {
					maxAgeMs = 0;
				}
				this.loadPlaylistService( maxAgeMs );
			} else {
				// A non-expandable playlist is built directly from the four resource arrays; its
				// id is the same string that expandPlaylist uses and that onPrepareDialog falls
				// back to as the asset folder.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.playlistId = "Audio250780/playlist_731732_495624_250780";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources( this,
						R.array.Audio250780_track_files,
						R.array.Audio250780_track_titles,
						R.array.Audio250780_track_descriptions,
						R.array.Audio250780_track_types
				);
				// Source, modes and owner class are set before build so the playlist starts with
				// the saved shuffle and repeat modes.
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshList();
			}
		} else {
			// The manager is already loading, as after a rotation; only a fresh start recomputes
			// the flags, while a restored state keeps the saved ones.
			if( savedInstanceState == null ) {
				this.playlistIsExpandable = Playlist.isExpandable( this,
						R.array.Audio250780_track_types, R.array.Audio250780_track_files );
				this.needRefreshAction = this.playlistIsExpandable;
			}
			if( Audio250780_PlaylistManager.isExpanding( this ) ) {
				// An expansion still running shows the refresh progress, or marks it pending until
				// the menu exists.
				this.showRefreshAction();
			}
		}
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC ); // The volume controls change the media volume.
		// Initialize and load an ad into the Ad Banner View.
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		// Save the current rotation state
		Display display = ( (WindowManager) this.getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if( display != null ) {
			this.displayRotation = display.getRotation();
		}
		// The controls take the toolbar theme's colors until onToolbarSwatchReady supplies a
		// swatch.
		this.applyToolbarColors( -1 );
	} // End of onCreate()
	/**
	 * Creates the track info dialog and the progress dialog shown while the track info is being retrieved.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		switch( id ) {
			// Managed dialogs are created once and prepared before every show, so dialog 2 only
			// builds the layout here and onPrepareDialog fills it.
			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from( this );
				this.trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				android.support.v7.app.AlertDialog.Builder builder = (
						new android.support.v7.app.AlertDialog.Builder( this )
				).setCancelable( true )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick( DialogInterface dialog, int buttonId ) {
								Audio250780.this.showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel( DialogInterface dialog ) {
								Audio250780.this.showingTrackInfo = false;
							}
						} );
				dialog = builder.create();
				break;
			case 3: // Getting track info
				// The progress dialog is indeterminate, as the fetch reports no progress.
				ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;
				progress.setMessage( this.getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						// Cancelling the progress dialog cancels a running fetch, forgets the item
						// so a restored activity does not restart it, and removes dialog 3.
						if( Audio250780.this.trackInfoTask != null ) {
							Audio250780.this.trackInfoTask.cancel( true );
							Audio250780.this.trackInfoTask = null;
							Audio250780.this.trackInfoItem = null;
							Audio250780.this.removeDialog( 3 );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}
	/**
	 * Fills in the track info dialog, or starts retrieving the track info for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if( id == 2 ) {
			// The dialog is filled only while showingTrackInfo is set and its view exists.
			if( this.showingTrackInfo && this.trackInfoView != null ) {
				TextView titleText = (TextView) this.trackInfoView.findViewById( R.id.title_text );
				if( titleText != null ) {
					// An empty or null title shows the track_has_no_title string rather than a
					// blank line.
					if( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ) {
						titleText.setText( this.trackInfoTitle );
					} else {
						titleText.setText( getString( R.string.track_has_no_title ) );
					}
				}
				// Each optional section follows one pattern: a non-empty value shows its heading,
				// line and text, while an empty or null value sets all three to GONE so no gap
				// remains.
				View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = this.trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
				if( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 ) {
					if( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if( artistText != null ) {
						artistText.setText( this.trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}
				View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
				View albumLine = this.trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) this.trackInfoView.findViewById( R.id.album_text );
				if( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 ) {
					if( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if( albumText != null ) {
						albumText.setText( this.trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if( albumText != null ) {
						albumText.setVisibility( View.GONE );
					}
				}
				View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
				View yearLine = this.trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) this.trackInfoView.findViewById( R.id.year_text );
				if( this.trackInfoYear != null && this.trackInfoYear.length() > 0 ) {
					if( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if( yearText != null ) {
						yearText.setText( this.trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if( yearText != null ) {
						yearText.setVisibility( View.GONE );
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = this.trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
				if( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 ) {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if( shoutcastText != null ) {
						shoutcastText.setText( this.trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				} else {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if( shoutcastText != null ) {
						shoutcastText.setVisibility( View.GONE );
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = this.trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) this.trackInfoView.findViewById( R.id.description_text );
				if( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 ) {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if( descriptionText != null ) {
						descriptionText.setText( this.trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						// The scroll view is only scrolled after a post, once the new text has
						// been laid out; before that there is nothing to scroll to.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null ) {
							// Restore the saved scroll position once the layout is done.
							scrollView.post( new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo( 0, Audio250780.this.trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if( descriptionText != null ) {
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		} else if( id == 3 ) {
			// Preparing progress dialog 3 starts the fetch for trackInfoItem.
			final AudioItem item = this.trackInfoItem;
			if( item != null ) {
				// Only the asset and URL tasks fill in the tags.
				this.trackInfoArtist = "";
				this.trackInfoAlbum = "";
				this.trackInfoYear = "";
				// For a live stream the page is fetched only when its uri differs from
				// lastBad7Html; a repeated failing uri goes straight to the dialog with empty
				// metadata.
				if( item.type.isLiveStream() ) {
					if( isNewHtmlUrl( item.uri ) ) {
						this.trackInfoItem = item;
						TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
							@Override
							public void onMetadataRetrieved( TrackMetadata metadata ) {
								// A page with nothing useful is recorded too, so it is not fetched again.
								if( metadata == TrackMetadata.empty() ) {
									Audio250780.this.lastBad7Html = item.uri;
								}
								Audio250780.this.displayTrackInfoDialog( item, metadata );
							}
							@Override
							public void onTrackInfoError( String message ) {
								// A status page that could not be read is not fetched again.
								Audio250780.this.lastBad7Html = item.uri;
								Audio250780.this.showTrackInfoError();
							}
						};
						HtmlTrackInfoTask task = new HtmlTrackInfoTask( listener );
						this.trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
					} else {
						displayTrackInfoDialog( item, TrackMetadata.empty() );
					}
				} else {
					// Other items are read by the asset task or the URL task, whose listener
					// stores the artist, album and year before the dialog is shown.
					this.trackInfoItem = item;
					TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
						@Override
						public void onResponse( String title, String album, String artist, String year, TrackMetadata metadata ) {
							Audio250780.this.trackInfoArtist = artist;
							Audio250780.this.trackInfoAlbum = album;
							Audio250780.this.trackInfoYear = year;
							Audio250780.this.displayTrackInfoDialog( item, metadata );
						}
						@Override
						public void onTrackInfoError( String message ) {
							Audio250780.this.showTrackInfoError();
						}
					};
					if( item.isAsset() ) {
						AssetInfoTask task = new AssetInfoTask( listener );
						this.trackInfoTask = task;
						try {
							String fileName = item.uri;
							// Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
							// the one the screen builds it with.
							String folder = this.playlist != null ? this.playlist.folder : "Audio250780/playlist_731732_495624_250780";
							// The asset path joins folder and file name: folder "f" and file
							// "a.mp3" give "f/a.mp3", while a null or empty folder gives just
							// "a.mp3".
							String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
							task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						} catch( IOException e ) {
							// When the asset cannot be opened, the fetch is abandoned and the
							// dialog is shown through the handler with empty metadata, which
							// leaves only the title and description.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if( this.handler != null ) {
								this.handler.post( new Runnable() {
									@Override
									public final void run() {
										Audio250780.this.displayTrackInfoDialog( item, TrackMetadata.empty() );
									}
								} );
							}
						}
					} else {
						UrlTrackInfoTask task = new UrlTrackInfoTask( listener );
						this.trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
					}
				}
			} else if( this.handler != null ) {
				// Without an item there is nothing to fetch; the removal is posted so it runs
				// after the current showDialog call has finished.
				this.handler.post( new Runnable() {
					@Override
					public final void run() {
						Audio250780.this.removeDialog( 3 );
					}
				} );
			}
		}
	}
	/**
	 * Inflates the options menu, showing or removing the share and refresh actions.
	 *
	 * @param menu the options menu in which you place your items.
	 * @return true to display the menu; false if you do not want the menu to be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		// The share item is shown as an action with the share icon when sharing is enabled, and
		// removed otherwise.
		if( this.shareActionEnabled ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		// The refresh item is kept only for expandable playlists; a progress requested before the
		// menu existed is shown now that the item is available.
		if( this.needRefreshAction ) {
			this.refreshMenuItem = menu.findItem( R.id.refresh );
			if( this.startProgressWhenActionReady ) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled;
		switch( item.getItemId() ) {
			case R.id.goto_current_track:
				// This item always answers with the no_current_track toast.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding so refreshList scrolls back to it
				// once the expanded playlist arrives.
				this.saveListPosition();
				this.expandPlaylist();
				Audio250780.eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat menu items need a playlist; without one they fall through to the
				// superclass. A null message means no toast is shown.
				if( this.playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if( this.playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if( this.playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareText = "";
				// A prepared service gives the share text: listening_to with its now-playing text,
				// plus the uri for a web link, for example "<listening_to Song> u". Otherwise the
				// playlist's current item is used, and an empty result falls back to the
				// application name.
				if( this.audioService != null && this.audioService.isPrepared() ) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if( nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals( getString( R.string.no_track ) ) ) {
						shareText = getString( R.string.listening_to, nowPlaying );
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if( currentItem != null && currentItem.isWebLink() ) {
						if( shareText.length() > 0 ) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
					shareText = getNowPlayingText( this.playlist.getCurrentItem() );
				}
				String text = shareText.length() == 0
						? getString( R.string.listening_to, AppInfo.getAppName( this, this.appNameRes ) ) : shareText;
				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( sendIntent );
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// handled stays false here, so after setting the mode the item is also passed to
				// the superclass.
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			case R.id.stop:
				if( this.audioService != null ) {
					// Stop is sent to the service whenever it is connected, whichever playlist it
					// plays.
					startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected( item );
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings; once
		// writing is allowed the stored request continues to the storage check, otherwise it is
		// dropped.
		if( requestCode == 50 ) { // Returning from the write settings screen
			if( canWriteSettings() ) {
				if( this.pendingRequestCode != -1 && this.pendingTrackIndex != -1 ) {
					requestStorageAccess( this.pendingRequestCode, this.pendingTrackIndex );
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// The request codes are the sound groups 1 to 3 passed by requestStorageAccess; a grant
		// sets the pending track as that type of sound.
		switch( requestCode ) {
			case 1:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		// The pending request is cleared after every result, including a denial and codes handled
		// by the superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Called when the Activity shuts down for any reason. Cancels the running track info task.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch is cancelled and both the item and the service reference are dropped, so no
		// callback of this instance restarts a fetch.
		if( this.trackInfoTask != null ) {
			this.trackInfoTask.cancel( true );
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
	}
	/**
	 * Saves the list position when the Activity goes into the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it later.
		this.saveListPosition();
		this.retainingInstance = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Called when the current Activity restarts after being stopped. Reloads or re-expands an expandable playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is re-expanded when the manager reports EXPANDED, or reloaded
		// with a one-day maximum age when it reports SAVED; any other status changes nothing.
		if( this.playlistIsExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio250780_PlaylistManager.readStatus( this );
			if( status == PlaylistStatus.EXPANDED ) {
				this.expandPlaylist();
			} else
				if( status == PlaylistStatus.SAVED ) {
				this.loadPlaylistService( DateUtils.DAY_IN_MILLIS );
			}
		}
	}
	/**
	 * Checks the menu items for the current Repeat mode and Shuffle mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
		if( shuffleMenu != null ) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if( submenu != null ) {
				// The radio items are checked from the saved modes each time the menu is prepared,
				// so they follow changes made by the player buttons.
				int checkedMenuItemId = R.id.shuffle_mode_on;
				if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					checkedMenuItemId = R.id.shuffle_mode_off;
				}
				MenuItem checkedItem = submenu.findItem( checkedMenuItemId );
				if( checkedItem != null ) {
					checkedItem.setChecked( true );
				}
			}
		}
		MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
		if( repeatMenu != null ) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if( submenu != null ) {
				int checkedMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch( repeatMode ) {
					case ONE_TRACK:
						checkedMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem( checkedMenuItemId );
				if( checkedItem != null ) {
					checkedItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}
	/** Callback called when the toolbar colors are ready. */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor ) {
		// A background of -1 means the swatch has no color, and the controls keep their current
		// background.
		if( backgroundColor != -1 ) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if( musicControls != null ) {
				musicControls.setBackgroundColor( this.toolbarColor );
			}
		}
		// A foreground of -1 makes applyToolbarColors fall back to the theme's colors.
		applyToolbarColors( foregroundColor );
	}
	/** Applies the control color (or the toolbar theme's color when {@code -1}) to the player controls. */
	private void applyToolbarColors( int color ) {
		// -1 selects the text color of the toolbar theme; without a theme the previous control
		// color is kept.
		if( color == -1 ) {
			int toolbarTheme = ThemeAttributes.getResourceId( this, R.attr.toolbar_theme );
			if( toolbarTheme != 0 ) {
				this.controlColor = ThemeAttributes.getTextColor( ThemeAttributes.resolveTheme( this, toolbarTheme ) );
			}
		} else {
			this.controlColor = color;
		}
		// Inactive indicators use the theme's secondary text color, with controlColor passed along
		// as the fallback, so active and inactive modes look different.
		indicatorColor = this.controlColor;
		int toolbarTheme = ThemeAttributes.getResourceId( this, R.attr.toolbar_theme );
		if( toolbarTheme != 0 ) {
			indicatorColor = ThemeAttributes.getSecondaryTextColor( ThemeAttributes.resolveTheme( this, toolbarTheme ), this.controlColor );
		}
		ImageView image = (ImageView) findViewById( R.id.play );
		if( image != null ) {
			image.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		image = (ImageView) findViewById( R.id.pause );
		if( image != null ) {
			image.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		TextView text = (TextView) findViewById( R.id.track_title );
		if( text != null ) {
			text.setTextColor( this.controlColor );
		}
		text = (TextView) findViewById( R.id.time_current );
		if( text != null ) {
			text.setTextColor( this.controlColor );
		}
		image = (ImageView) findViewById( R.id.prev );
		if( image != null ) {
			image.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		image = (ImageView) findViewById( R.id.next );
		if( image != null ) {
			image.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		image = (ImageView) findViewById( R.id.indicator_shuffle );
		if( image != null ) {
			image.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
		}
		image = (ImageView) findViewById( R.id.indicator_repeat );
		if( image != null ) {
			image.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
		}
		text = (TextView) findViewById( R.id.time_total );
		if( text != null ) {
			text.setTextColor( this.controlColor );
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change; onPause clears it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the track info and UI state.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// The item is stored only while a fetch is under way, matching the null check in onCreate.
		if( this.trackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", this.trackInfoItem );
		}
		outState.putString( "LastBad7Html", this.lastBad7Html );
		outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );
		// The scroll position is read only while dialog 2 is showing; otherwise the last stored
		// value is kept.
		if( this.showingTrackInfo && this.trackInfoView != null ) {
			View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", this.trackInfoTitle );
		outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		outState.putString( "TrackInfoArtist", this.trackInfoArtist );
		outState.putString( "TrackInfoYear", this.trackInfoYear );
		outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", this.trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", this.startProgressWhenActionReady );
		outState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", this.playlistIsExpandable );
		outState.putString( "StatusText", this.statusText );
	}
	/**
	 * Binds to the {@link AudioService} and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on each start, so a preference change applies on the next
		// start.
		this.playMode = PodcastPreferences.getPlayerType( this );
		if( !this.audioServiceBound
			&& !this.audioServiceBinding ) {
			this.audioServiceBinding = true;
			Intent bindIntent = new Intent(
					"com.galrimex.via.vallen.kalhonahoo.audio.action.START", null,
					this, AudioService.class );
			// Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
			// then finishes the setup.
			bindIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0 );
			this.bindService( bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		if( !this.cacheServiceBound ) {
			// The return value of bindService becomes the bound flag, so onStop unbinds only a
			// bind the system accepted.
			this.cacheServiceBound = this.bindService( new Intent( this, AudioCacheService.class ), this.cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Receivers are created and registered once per start; onStop unregisters them and sets
		// them to null, so the next start registers them again.
		if( this.audioServiceReceiver
				== null
		) {
			IntentFilter filter = new IntentFilter(
					"com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioServiceReceiver
					= new AudioServiceReceiver();
			if( this.audioServiceReceiver
					!= null ) {
				this.registerReceiver( this.audioServiceReceiver
						,
						filter );
			}
		}
		// Create and register a BroadcastReceiver to handle events from the SetRingtoneService.
		if( this.setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if( this.setRingtoneReceiver != null ) {
				this.registerReceiver( this.setRingtoneReceiver, filter );
			}
		}
		// Create and register a BroadcastReceiver to handle events from the playlist manager.
		if( this.playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if( this.playlistManagerReceiver != null ) {
				this.registerReceiver( this.playlistManagerReceiver, filter );
			}
		}
		// If the service is not connected yet, onServiceConnected calls updateSeekBar again once
		// it is.
		this.updateSeekBar();
	}
	/**
	 * Saves an expandable playlist, unbinds from the {@link AudioService} and unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if( this.playlistIsExpandable
				&& !( Audio250780_PlaylistManager.isSaving( this ) ) ) {
			this.savePlaylistToFile();
		}

		// Cancel the cache task if it is running.
		if( this.cacheSyncTask != null ) {
			// The sync task is cancelled so it does not keep reading services that are unbound
			// below.
			this.cacheSyncTask.cancel( true );
			this.cacheSyncTask = null;
		}

		// If the player service is in use, disconnect from it.
		if( this.audioServiceBound
			|| this.audioServiceBinding ) {
			// Unbinding only when a bind was made, connected or still pending, avoids the
			// IllegalArgumentException that unbindService throws for an unknown connection.
			this.unbindService( this.audioServiceConnection );
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}
		if( this.cacheServiceBound ) {
			this.unbindService( this.cacheServiceConnection );
			this.cacheServiceBound = false;
			// The cache service reference is dropped with the binding, so cache actions fall back
			// to starting the service with intents.
			this.cacheService = null;
		}

		// Unregister broadcast receivers.
		if( this.audioServiceReceiver
				!= null ) {
			this.unregisterReceiver( this.audioServiceReceiver
			);
			this.audioServiceReceiver
					= null;
		}
		if( this.setRingtoneReceiver != null ) {
			this.unregisterReceiver( this.setRingtoneReceiver );
			this.setRingtoneReceiver = null;
		}
		if( this.playlistManagerReceiver != null ) {
			this.unregisterReceiver( this.playlistManagerReceiver );
			this.playlistManagerReceiver = null;
		}
		// Drop the UI references.
		this.trackTitleView = null;
		this.seekBar = null;
		// Hiding the refresh action also clears a pending progress request.
		this.hideRefreshAction();
	}
	/** Shows the track info dialog for the given item and metadata. */
	final void displayTrackInfoDialog( final AudioItem audioItem, final TrackMetadata trackMetadata ) {
		// Task and item are cleared at once so a saved state taken before the dialog appears does
		// not restart the fetch; the dialog changes are posted to the handler's thread.
		Audio250780.this.trackInfoTask = null;
		Audio250780.this.trackInfoItem = null;
		if( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public final void run() {
					Audio250780.this.removeDialog( 3 );
					Audio250780.this.applyTrackInfo( audioItem, trackMetadata );
					// Reset the scroll position of the track info dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					Audio250780.this.isNewHtmlUrl( audioItem.uri );
				}
			} );
		}
	}
	/** A failed track info fetch ends the wait with a long toast instead of the info dialog. */
	final void showTrackInfoError() {
		// removeDialog is called directly here, so this has to run on the main thread.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		this.removeDialog( 3 );
		Toast.makeText( this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	private void applyTrackInfo( AudioItem audioItem, TrackMetadata trackMetadata ) {
		// Metadata other than the shared empty instance fills the title and stream lines. Title
		// "Station" with song "Song" gives "Station", two line separators, then "Song"; an empty
		// song title leaves just "Station".
		if( trackMetadata != null && trackMetadata != TrackMetadata.empty() ) {
			final String newLine = System.getProperty( "line.separator" );
			if( trackMetadata.getSongTitle().length() > 0 ) {
				this.trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
			} else {
				this.trackInfoTitle = audioItem.title;
			}
			StringBuilder streamInfo = new StringBuilder();
			String separator = "";
			// The first line states online or offline without a leading separator; the listener
			// counts and the bitrate follow, each on its own line.
			if( trackMetadata.online != 0 ) {
				streamInfo.append( separator );
				streamInfo.append( getString( R.string.metadata_status_online ) );
				separator = newLine;
			} else {
				streamInfo.append( separator );
				streamInfo.append( getString( R.string.metadata_status_offline ) );
				separator = newLine;
			}
			streamInfo.append( separator );
			streamInfo.append( getString( R.string.metadata_current_listeners,
					trackMetadata.currentListeners, trackMetadata.uniqueListeners ) );
			streamInfo.append( newLine );
			streamInfo.append( getString( R.string.metadata_peak_listeners,
					trackMetadata.peakListeners ) );
			streamInfo.append( newLine );
			streamInfo.append( getString( R.string.metadata_max_listeners,
					trackMetadata.maxListeners ) );
			streamInfo.append( newLine );
			streamInfo.append( getString( R.string.metadata_bitrate,
					trackMetadata.bitrate ) );
			this.trackInfoShoutcast = streamInfo.toString();
		} else {
			// Without metadata the title is the item's title and the stream section is empty,
			// which hides it in the dialog.
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are left as the fetch set them: the tags from the asset or URL
		// task, else empty. The title, the stream details and the item description follow the item.
		this.trackInfoDescription = audioItem.description;
	}
	/** @return {@code true} if the URL is set and is not the last URL whose 7.html could not be read or gave nothing. */
	private boolean isNewHtmlUrl( String url ) {
		// With lastBad7Html null every non-null url counts as new; a null url is never new.
		return url != null && !url.equals( this.lastBad7Html );
	}
	/** @return {@code true} if the cache file for the given URI exists. */
	private boolean cachedFileExists( String uri ) {
		// The cached file path comes from the cache service, so this is false without a connected
		// service or with a null or empty uri.
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File( this.cacheService.getPath( uri ) ).exists();
	}
	/**
	 * Shows the refresh progress in the action bar, or remembers to show it once the menu item is ready.
	 */
	private void showRefreshAction() {
		// The progress layout replaces the refresh item's action view; without the item the
		// request is remembered for onCreateOptionsMenu.
		if( this.refreshMenuItem
				!= null ) {
			android.support.v4.view.MenuItemCompat.setActionView( this.refreshMenuItem, R.layout.refresh_progress
			);
			this.startProgressWhenActionReady
					= false;
		} else {
			this.startProgressWhenActionReady
					= true;
		}
	}
	/**
	 * Hides the refresh progress, for when the download of the playlist completes.
	 */
	private void hideRefreshAction() {
		if( this.refreshMenuItem
				!= null ) {
			// A null action view restores the refresh item's normal icon.
			android.support.v4.view.MenuItemCompat.setActionView( this.refreshMenuItem, null
			);
		}
		this.startProgressWhenActionReady
				= false;
	}
	/** Sets the seek bar to the total duration and to the current playing position, and begins listening for changes to it. */
	private void updateSeekBar() {
		// The seek bar is looked up on every call, since onStop drops the reference. It is enabled
		// only while the service plays this playlist.
		this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		if( this.seekBar != null ) {
			if( this.audioService != null && isPlayingCurrentPlaylist() ) {
				this.seekBar.setEnabled( true );
				if( this.audioService.isPrepared() ) {
					// The bar's maximum is the duration, and the current time and total time show
					// 0:00 when the service reports -1.
					this.seekBar.setMax( this.audioService.getDuration() );
					if( this.trackTitleView == null ) {
						this.setTrackTitle( this.audioService.getNowPlayingText() );
					}
					int position = this.audioService.getPosition();
					if( position != -1 ) {
						this.seekBar.setProgress( position );
						this.setCurrentTime( TimeFormatter.format( position ) );
					} else {
						this.seekBar.setProgress( 0 );
						this.setCurrentTime( "0:00" );
					}
					final int totalTime = this.audioService.getDuration();
					if( totalTime != -1 ) {
						this.setTotalTime( TimeFormatter.format( totalTime ) );
					} else {
						this.setTotalTime( "0:00" );
					}
					// The progress updater is started only while playing; an unprepared player
					// just puts the bar back to 0.
					if( this.audioService.isPlaying() ) {
						this.seekBar.postDelayed( this.progressUpdater, 1000L );
					}
				} else {
					this.seekBar.setProgress( 0 );
				}
				// The listener is installed again on every call. Only user drags seek, and only
				// while this playlist is still the one playing; the time label follows the drag
				// either way.
				this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						if( fromUser ) {
							if( Audio250780.this.audioService != null ) {
								if( Audio250780.this.isPlayingCurrentPlaylist() ) {
									Audio250780.this.audioService.seekTo( progress );
								}
								Audio250780.this.setCurrentTime( TimeFormatter.format( progress ) );
							}
						}
					}
					@Override
					public final void onStartTrackingTouch( SeekBar seekBar ) {
					}
					@Override
					public final void onStopTrackingTouch( SeekBar seekBar ) {
					}
				} );
				// The buttons follow the service's playing state once the bar is set up.
				this.updateControls( this.audioService.isPlaying() );
			} else {
				this.seekBar.setEnabled( false );
			}
		}
	}
	/** Resets the seek bar and the current time to the start. */
	private void resetSeekBar() {
		// The seek bar is looked up only when missing, and the time goes back to 0:00 even when it
		// is not found.
		if( this.seekBar == null ) {
			this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if( this.seekBar != null ) {
			this.seekBar.setProgress( 0 );
		}
		this.setCurrentTime( "0:00" );
	}
	/** Starts blinking the current time. */
	private void startBlinking() {
		if( this.blinker != null ) {
			this.blinker.start();
		}
	}
	/** Stops blinking the current time and leaves it visible. */
	private void stopBlinking() {
		// Blinking is stopped only when the time view exists, and that view is then forced
		// visible.
		if( this.blinker != null && this.currentTimeView != null ) {
			this.blinker.stop();
			this.currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	private void updateModeIndicators() {
		this.updateShuffleIndicator( this.getShuffleMode() );
		this.updateRepeatIndicator( this.getRepeatMode() );
	}
	private void updateControls( boolean isPlaying ) {
		// Exactly one of play and pause is visible: pause while the service plays this playlist,
		// play otherwise.
		boolean playing = ( isPlaying && isPlayingCurrentPlaylist() );
		if( this.playButton == null ) {
			this.playButton = (ImageButton) findViewById( R.id.play );
		}
		if( this.playButton != null ) {
			if( playing ) {
				this.playButton.setVisibility( View.GONE );
			} else {
				this.playButton.setVisibility( View.VISIBLE );
			}
		}
		if( this.pauseButton == null ) {
			this.pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( this.pauseButton != null ) {
			if( playing ) {
				this.pauseButton.setVisibility( View.VISIBLE );
			} else {
				this.pauseButton.setVisibility( View.GONE );
			}
		}
	}
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		ImageView image = (ImageView) findViewById( R.id.indicator_repeat );
		if( image != null ) {
			// OFF shows the repeat icon in the dim indicator color, ONE_TRACK the repeat-one icon
			// in the control color, and ALL_TRACKS the repeat icon in the control color.
			switch( repeatMode ) {
				case OFF:
					image.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					image.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					image.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					image.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					image.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					image.setColorFilter( ThemeAttributes.getColor( this, R.attr.colorPrimary ) );
					image.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					image.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					image.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		ImageButton image = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( image != null ) {
			switch( shuffleMode ) {
				case SEQUENTIAL:
					image.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					image.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;
				// SHUFFLE keeps the current icon and only switches it to the active control color.
				case SHUFFLE:
					image.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					image.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					image.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	private void setTrackTitle( String text ) {
		// statusText is updated even when the view is missing, so the saved state and the Stopped
		// check use the latest title.
		this.statusText = text;
		if( this.trackTitleView
				== null
		) {
			this.trackTitleView
					= (TextView) findViewById( R.id.track_title );
		}
		if( this.trackTitleView
				!= null ) {
			this.trackTitleView.setText( text );
		}
	} private void setCurrentTime( String text ) {
		if( this.currentTimeView == null ) {
			this.currentTimeView = (TextView) this.findViewById( R.id.time_current );
		}
		if( this.currentTimeView != null ) {
			this.currentTimeView.setText( text );
		}
	} private void setTotalTime( String text ) {
		if( this.totalTimeView == null ) {
			this.totalTimeView = (TextView) this.findViewById( R.id.time_total );
		}
		if( this.totalTimeView != null ) {
			this.totalTimeView.setText(text);
		}
	} private void saveListPosition() {
		if( this.layoutManager != null ) {
			// The first fully visible row is saved. NO_POSITION (no such row) is stored as 0.
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if( firstVisibleItem == RecyclerView.NO_POSITION ) {
				firstVisibleItem = 0;
			}
			// Store the current list position and player state in the activity's preferences.
			SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
			if( prefs != null ) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if( prefsEditor != null ) {
					prefsEditor.putInt( "listIndex", firstVisibleItem );
					if( this.playlist != null ) {
						prefsEditor.putString( "playerState", this.playlist.playerState.name() );
						prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					prefsEditor.commit();
				}
			}
		}
	} private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's playlist is the same playlist as this
		// screen's.
		return( ( this.audioService != null ) && ( this.playlist != null )
				&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) );
	} private boolean canWriteSettings() {
		boolean granted = true;
		// Before API 23 (M) writing settings needs no runtime grant, so true is returned.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			granted = Settings.System.canWrite( this );
		}
		return granted;
	} private boolean isPhoneCapable() {
		// Make sure this is installed on a phone instead of a wifi tablet.
		TelephonyManager telephonyManager = ( (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE ) );
		// A missing telephony manager counts as capable; a PHONE_TYPE_NONE device cannot set a
		// ringtone.
		boolean canSetRingtone = ( ( telephonyManager == null )
				|| ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
		return canSetRingtone;
	}
	/**
	 * Builds the "listening to" text for the given item: its title, followed by any details in parentheses and its web address; "" without either.
	 */
	private String getNowPlayingText( AudioItem item ) {
		String text;
		if( item != null ) {
			text = item.title;
			if( text != null && text.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details follow the title in parentheses: artist "A" and year "Y" give "T (A,
				// Y)", album "B" alone gives "T (B)". A web link then appends a space and its uri.
				if( hasArtist || hasAlbum || hasYear ) {
					String details = text + " (";
					if( hasArtist ) {
						details = details + artist;
						if( hasAlbum ) {
							details = details + ", " + album;
						}
						if( hasYear ) {
							details = details + ", " + year;
						}
					} else if( hasAlbum ) {
						details = details + album;
						if( hasYear ) {
							details = details + ", " + year;
						}
					} else if( hasYear ) {
						details = details + year;
					}
					text = details + ")";
				}
				if( item.isWebLink() ) {
					if( text.length() > 0 ) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// Without a title the uri alone is used, and without either the result is "".
				String uri = item.uri;
				if( uri != null && uri.length() > 0 ) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		// Any non-empty text is wrapped in the listening_to string.
		return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
	}
	/**
	 * Starts playing the track at the given index of the playlist, binding to the {@link AudioService} if needed.
	 */
	private void playTrack( int itemIndex ) {
		if( this.playlist != null ) {
			// The current index is set before the item is looked up, so the list shows the new
			// selection even when playback cannot start.
			this.playlist.setCurrentIndex( itemIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if( adapter != null ) {
			audioItem = adapter.getItem( itemIndex );
		}
		// Playback starts only with an adapter item and a connected service; the playlist is
		// handed over first so the index refers to it.
		if( audioItem != null && this.audioService != null ) {
			this.audioService.setPlaylist( this.playlist );
			this.audioService.errorCount = 0;
			this.audioService.setAutoResume( false );
			Intent startIntent = new Intent( this.audioService.getPlayAction(), null,
					Audio250780.this, this.audioService.getClass() );
			startIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", itemIndex );
			this.startService( startIntent );
			// The title view is dropped so the next title update looks it up again.
			this.trackTitleView = null;
			// Without a binding the start intent also binds, and onServiceConnected then updates
			// the seek bar; a bound service updates it here.
			if( !audioServiceBound ) {
				this.audioServiceBinding = true;
				this.bindService( startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			} else {
				this.updateSeekBar();
			}
		}
	} private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String statusMessage ) {
		if( this.playlist != null ) {
			this.playlist.shuffleMode = shuffleMode;
			// Turning shuffle on shuffles the activity's playlist right away.
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if( this.audioService != null ) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only when its order differs from the activity's;
			// when both share one object, as after onServiceConnected, the single shuffle above
			// already changed it.
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( ( playlist != null ) ? !servicePlaylist.hasSameOrder( playlist ) : true ) ) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator( shuffleMode );
		SharedPreferences prefs = this.getSharedPreferences( "com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null ) {
				// The mode is saved under PLAYLIST_MODE, where getShuffleMode reads it back.
				prefsEditor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				prefsEditor.commit();
			}
		}
		if( statusMessage != null && statusMessage.length() > 0 ) {
			this.showToast( statusMessage );
		}
	} private void setRepeatMode( Playlist.RepeatMode repeatMode, String statusMessage ) {
		// The service gets the repeat mode through its setter, the activity's playlist through its
		// field.
		if( this.audioService != null ) {
			this.audioService.setRepeatMode( repeatMode );
		}
		if( this.playlist != null ) {
			this.playlist.repeatMode
					= repeatMode;
		}
		this.updateRepeatIndicator( repeatMode );
		SharedPreferences prefs = this.getSharedPreferences( "com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null ) {
				prefsEditor.putString( "REPEAT_MODE", repeatMode.
						name() );
				prefsEditor.commit();
			}
		}
		if( statusMessage != null && statusMessage.length() > 0 ) {
			this.showToast( statusMessage );
		}
	} private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences( "com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE );
		if( prefs != null ) {
			// The saved name is read with OFF as default; valueOf throws for a name that is not a
			// RepeatMode. The fallbacks below apply only when no preferences object is returned.
			String modeString = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeString );
		}
		if( mode == null ) {
			if( this.playlist != null ) {
				mode = this.playlist.repeatMode;
			} else if( this.audioService != null ) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences( "com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE );
		if( prefs != null ) {
			// Works like getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
			String shuffleString = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			mode = Playlist.ShuffleMode.valueOf( shuffleString );
		}
		if( mode == null ) {
			if( this.playlist != null ) {
				mode = this.playlist.shuffleMode;
			} else if( this.audioService != null ) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Shows a message in a reused toast.
	 */
	private void showToast( String message ) {
		// Empty or null messages are ignored; the toast is created on first use.
		if( message != null && message.length() > 0 ) {
			if( this.toast
					== null
					) {
				this.toast
						= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( this.toast
					!= null ) {
				this.toast.setText( message );
				this.toast.show();
			}
		}
	}
	/** Asks the playlist manager to load the saved playlist if it is not older than the given age. */
	private void loadPlaylistService( long maxAgeMs ) {
		// The manager loads the named JSON file unless it is older than maxAgeMs and reports the
		// outcome by broadcast to PlaylistManagerReceiver.
		Intent appIntent = new Intent( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.action.LOAD", null,
				this, Audio250780_PlaylistManager.class );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250780_playlist.json" );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs );
		startService( appIntent );
	}
	/** Asks the playlist manager to save the current playlist. */
	private void savePlaylistToFile() {
		Intent appIntent = new Intent( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.action.SAVE", null,
				this, Audio250780_PlaylistManager.class );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250780_playlist.json" );
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is sent.
		Audio250780_PlaylistManager.setCurrentPlaylist( this.playlist );
		startService( appIntent );
	}
	private void expandPlaylist() {
		Intent appIntent = new Intent( "com.galrimex.via.vallen.kalhonahoo.Audio250780.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio250780_PlaylistManager.class );
		// The manager receives a playlist built only from id, source, modes and owner; the
		// resource ids tell it which arrays to expand into it, and it saves the result afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.playlistId = "Audio250780/playlist_731732_495624_250780";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio250780_PlaylistManager.setCurrentPlaylist( expander.build() );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio250780_track_files );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio250780_track_titles );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio250780_track_descriptions );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio250780_track_types );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250780_playlist.json" );
		appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( appIntent );
		// The refresh progress shows until the expanded or error broadcast hides it.
		this.showRefreshAction();
	}
	/**
	 * Keeps the current track of a newly loaded playlist in line with the service's playlist and hands the playlist to the service.
	 */
	private void syncPlaylist( Playlist newPlaylist ) {
		if( this.audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if( servicePlaylist != null ) {
				Playlist.syncState();
				// When the service's playlist still matches this screen's, the new playlist keeps
				// its own index. Otherwise an unrelated service playlist ends the method without
				// handing anything over.
				if( !servicePlaylist.matches( this.playlist ) ) {
					if( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current item is searched in the new playlist, first as an item
					// and then by uri; a service at index 3 playing X, with X at position 5 in the
					// new list, gives index 5.
					if( index == -1 || !AudioItem.isSameTrack( servicePlaylist.getItem( index ), this.audioService.getCurrentItem() ) ) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if( currentItem != null ) {
							index = newPlaylist.indexOf( currentItem );
							if( index == -1 ) {
								index = newPlaylist.indexOfUrl( currentItem.uri );
							}
						} else {
							index = -1;
						}
					}
					if( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new playlist takes the player state from the service, so the list shows the
				// right playing state.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Every path that reaches here gives the new playlist to the service and resets its
			// error count.
			this.audioService.setPlaylist( newPlaylist );
			this.audioService.errorCount = 0;
		}
	}
	private void requestWriteSettings( final int ringtoneTypeId, final int trackIndex ) {
		// The request is stored before the dialog so onActivityResult can continue it; OK opens
		// the system write settings for this package with request code 50, while cancelling clears
		// the request.
		this.pendingRequestCode = ringtoneTypeId;
		this.pendingTrackIndex = trackIndex;
		String message = getString( R.string.write_settings_permission_request );
		showPermissionDialog( message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( DialogInterface dialog, int buttonId ) {
				switch( buttonId ) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.galrimex.via.vallen.kalhonahoo" ) );
						Audio250780.this.startActivityForResult( intent, 50 );
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}
	/**
	 * Shows a dialog explaining a permission request, with the given button and cancel callbacks.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		(
				new android.support.v7.app.AlertDialog.Builder( this )
		).setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create().show();
	}
	private void requestStorageAccess( final int ringtoneTypeId, final int trackIndex ) {
		// The request is stored first. Without storage permission it asks the user, explaining
		// first when the platform advises it, using the group as request code; with permission the
		// sound is set at once and the request is cleared.
		this.pendingRequestCode = ringtoneTypeId;
		this.pendingTrackIndex = trackIndex;
		// If we have write storage permission, then skip to the next step.
		if( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED ) {
			if( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// Show an explanation to the user; the permission is requested when the user agrees.
				String message = getString( R.string.file_save_permission_request );
				showPermissionDialog( message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int buttonId ) {
						switch( buttonId ) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio250780.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode );
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneTypeId // The callback method gets the result of the request.
				);
			}
		} else {
			switch( ringtoneTypeId ) {
				case 1:
					setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the {@link SetRingtoneService} to set the track at the given index as the given type of sound.
	 */
	private void setAsSound( int trackIndex, int ringtoneType ) {
		// Setting a sound needs mounted external storage, a playlist and a valid track index; a
		// live stream is refused, as is a ringtone on a device without phone.
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if( this.playlist != null ) {
				AudioItem audioItem = null;
				if( this.playlist.isValidIndex( trackIndex ) ) {
					audioItem = this.playlist.getItem( trackIndex );
				}
				if( audioItem != null ) {
					if( audioItem.type.isLiveStream() ) {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream, this.getTypeName( ringtoneType ) ),
								Toast.LENGTH_LONG ).show();
					} else if(
							!( this.isPhoneCapable() )
									&& ringtoneType == RingtoneManager.TYPE_RINGTONE
							) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					} else {
						// The ringtone service gets the item, the playlist folder and the type,
						// and reports back through SetRingtoneReceiver.
						Intent appIntent = new Intent( this, SetRingtoneService.class );
						appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", audioItem );
						appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
						appIntent.putExtra( "com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( appIntent );
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage, this.getTypeName( ringtoneType ) ),
					Toast.LENGTH_LONG ).show();
		}
	}
	private String getTypeName( int ringtoneType ) {
		int ringtoneTypeRes = -1;
		switch( ringtoneType ) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeRes = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( ringtoneTypeRes );
	}
	/**
	 * Sets up or updates the list adapter with the current playlist, restores the saved list position and,
	 * when pending, starts playing the first track.
	 */
	private void refreshList() {
		if( this.recyclerView != null ) {
			// The adapter is created once with this activity as its listeners; later calls only
			// swap in the current playlist.
			if( this.recyclerView.getAdapter() == null ) {
				this.recyclerView.setAdapter( new PlaylistAdapter( this, this, this,
						this.playlist, R.layout.audio_list_row_audio250780 ) );
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.setPlaylist( this.playlist );
				}
			}
			// Restore the previous saved position, if any.
			SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
			if( prefs != null ) {
				// The last saved row is scrolled into view, starting at 0 when none was saved.
				int firstVisibleItem = prefs.getInt( "listIndex", 0 );
				if( this.layoutManager != null ) {
					this.layoutManager.scrollToPosition( firstVisibleItem );
				}
			}
			if( this.autoPlayPending && this.playlist != null && this.audioService != null ) {
				boolean playingCurrentPlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
				// Auto play starts index 0 when the service is stopped, or paused on another
				// playlist, and the pending flag is cleared either way.
				if( this.audioService.isStopped() || ( this.audioService.isPaused() && !playingCurrentPlaylist ) ) {
					this.playTrack( 0 );
				}
				this.autoPlayPending = false;
			}
		}
	}
	/**
	 * Called when an item of the playlist list is clicked; starts playing it.
	 *
	 * @param audioItemIndex index of the clicked item in the playlist
	 */
	@Override
	public final void onItemClick( int audioItemIndex ) {
		// Negative positions are ignored.
		if( audioItemIndex >= 0 ) {
			this.playTrack( audioItemIndex );
			Audio250780.eventName();
			getActivityTitleForAnalytics();
		}
	}
	/** Creates the context menu for an item of the playlist list. */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
		// Each menu item uses the action as group id and the row position as item id, which
		// onContextItemSelected reads back; the ringtone entry appears only on devices with phone.
		if( this.playlist != null && this.playlist.isValidIndex( position ) ) {
			AudioItem audioItem = this.playlist.getItem( position );
			if( audioItem != null ) {
				menu.setHeaderTitle( audioItem.title );
				menu.add( 6, // Track info
						position,
						0,
						R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if( this.ringtoneEnabled && this.isPhoneCapable() ) {
				menu.add( 1, // Set as ringtone
						position,
						0,
						R.string.audio_context_menu_ringtone );
			}
			if( this.notificationSoundEnabled ) {
				menu.add( 2, // Set as notification sound
						position,
						0,
						R.string.audio_context_menu_notification_sound );
			}
			if( this.alarmSoundEnabled ) {
				menu.add( 3, // Set as alarm sound
						position,
						0,
						R.string.audio_context_menu_alarm_sound );
			}
			if( this.shareTrackEnabled ) {
				menu.add( 4, // Share
						position,
						0,
						R.string.audio_context_menu_share );
			}
		}
	}
}
