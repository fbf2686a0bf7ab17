/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to AudioService, which it binds in onStart and unbinds in
 * onStop along with AudioCacheService and three broadcast receivers. Playback state comes back as
 * broadcasts that AudioServiceReceiver turns into seek bar, time, title and play/pause updates,
 * but only while the service holds this screen's playlist. Playlists that need expanding are
 * loaded, expanded and saved by Audio250793_PlaylistManager; its results arrive through
 * PlaylistManagerReceiver and reach the service through applyPlaylist. Shuffle and repeat modes
 * live in shared preferences and are copied onto both this screen's playlist and the service's
 * copy. Row context menus set a track as a system sound behind two permission steps, share it, or
 * fetch its details into a dialog whose contents survive recreation through the saved-state
 * bundle.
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
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * row-click and context-menu callback, so adapter rows reach onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio250793 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder
{
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private static boolean firstRun = true;

	/**
	 * Static, so a single helper is shared by every instance of this screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	/**
	 * Stays -1 until onCreate looks up the app-name resource id once; the share paths use it for
	 * their fallback text.
	 */
	int appNameId = -1;

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio250793_activity_title);
	}

	/**
	 * -1 means no request is pending. Otherwise the code is context-menu group 1, 2 or 3
	 * (ringtone, notification, alarm) and the track index is the adapter position.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Last text put in the track title view; kept even when the view is missing so it can be saved
	 * in the bundle and restored. The Stopped handling compares it with the no_track string.
	 */
	private String statusText;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Set by onServiceConnected and cleared in onDestroy; it is null until the bind completes, so
	 * every use checks for null first.
	 */
	private AudioService audioService;

	/**
	 * Registered in onStart and unregistered and nulled in onStop, so each start registers a fresh
	 * receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Its adapter is a PlaylistAdapter created by refreshPlaylistView; many handlers cast
	 * getAdapter() to it or call notifyDataSetChanged to redraw rows.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu adds every entry with the row position as its item id, so the id
		// is the adapter position and the group id picks the action.
		int adapterPos = item.getItemId();
		if (adapterPos == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 4 and 6 are the ones onCreateItemContextMenu adds; any group not listed here
		// falls through to the base class.
		switch (item.getGroupId())
		{
		case 1:
			if (ringtoneMenuEnabled)
			{
				// canWriteSettings is true below Android M. When the system-settings write
				// permission is missing, requestWriteSettingsPermission records the request and
				// sends the user to the system screen; onActivityResult resumes it with the stored
				// type and position.
				if (canWriteSettings())
				{
					setTrackSoundWithPermission(1, adapterPos);
				}
				else
				{
					requestWriteSettingsPermission(1, adapterPos);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					setTrackSoundWithPermission(2, adapterPos);
				}
				else
				{
					requestWriteSettingsPermission(2, adapterPos);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					setTrackSoundWithPermission(3, adapterPos);
				}
				else
				{
					requestWriteSettingsPermission(3, adapterPos);
				}
			}
			break;

		case 4:
			if (shareMenuEnabled)
			{
				Intent sendIntent = null;
				String shareText = "";

				// sendIntent stays null on both error paths, so after the toast nothing is
				// started.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(adapterPos);
					if (track != null)
					{
						// getNowPlayingText returns an empty string when the item has neither
						// title nor url; the share then names the app instead.
						shareText = getNowPlayingText(track);
						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
			}
			break;

		case 6:
			if (playlist != null)
			{
				AudioItem infoItem = playlist.getItem(adapterPos);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					// The item must be stored before showDialog, because onPrepareDialog for
					// DLG_WORKING reads pendingTrackInfoItem to choose and start the fetch.
					pendingTrackInfoItem = infoItem;
					showDialog(DLG_WORKING);
				}
			}
			break;

		case 11:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(adapterPos);
				// Downloads are offered only for downloadable items that are not live streams.
				if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
				{
					// A bound cache service is called directly; otherwise a DOWNLOAD intent starts
					// it. Cases 11 and 12 differ only in the last flag, true here and false in
					// case 12, in both the direct call and the AUTOPLAY extra.
					if (cacheService != null)
					{
						cacheService.download(track.uri, false, true);
					}
					else
					{
						Intent dlIntent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						dlIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
						dlIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true);
						startService(dlIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case 12:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(adapterPos);
				if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(track.uri, false, false);
					}
					else
					{
						Intent dlIntent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						dlIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
						dlIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
						startService(dlIntent);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem track = playlist.getItem(adapterPos);
				if (track != null)
				{
					cacheService.cancelDownload(track.uri);
				}
			}
			break;

		case 14:
			playTrackAt(adapterPos);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 15:
			playTrackAt(adapterPos);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			if ((audioService != null) && (playlist != null))
			{
				// Acts only when the service is playing this same playlist and the chosen row is
				// its current index; any other row leaves playback alone.
				boolean thisTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPos);
				if (thisTrackPlaying)
				{
					// Resets the service's error count and turns auto-resume off before asking it
					// to pause.
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case 17:
			if ((audioService != null) && (playlist != null))
			{
				boolean thisTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPos);
				if (thisTrackPlaying)
				{
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		case 18:
			if ((audioService != null) && (playlist != null))
			{
				// Rewind: a current track is seeked to 0 in the service; with a bound cache
				// service the track's saved position is set to 0 as well, playing or not, and the
				// list is redrawn so the rows show it.
				boolean refresh = false;
				boolean thisTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPos);
				if (thisTrackPlaying)
				{
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(adapterPos), 0);
					}
					refresh = true;
				}
				else if (cacheService != null)
				{
					cacheService.setPosition(playlist.getUri(adapterPos), 0);
					refresh = true;
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(adapterPos);
				if (track != null)
				{
					if (cacheService != null)
					{
						// Deletes the cached copy directly when bound, else through a DELETE
						// intent to the cache service.
						cacheService.deleteCachedFile(track.uri);
					}
					else
					{
						Intent delCachedItemIntent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						delCachedItemIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
						startService(delCachedItemIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from 1 to 3, which go to requestPermissions as the sound type.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_WORKING = 3;

	/**
	 * Whether the playlist comes from the playlist manager rather than being built straight from
	 * resource arrays; saved and restored in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts the first track and
	 * clears the flag.
	 */
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	private CacheStatusTask cacheStatusTask;

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and the service's
	 * playback in the background, returning whether anything changed; onPostExecute then redraws
	 * the list. It is started when the cache service connects and cancelled in onStop, and it
	 * reads the activity's fields from its worker thread.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio250793 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateNeeded = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// A downloaded flag is kept only when caching is enabled and the cached file
				// exists. Example: caching off, or caching on with the file missing, clears the
				// flag and asks for a redraw.
				boolean allowExpiredDownload = CacheSettings.isCachingEnabled();
				boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays some other playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					// Checks isCancelled each pass so a task cancelled in onStop stops early.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String url = item.uri;
						boolean matches = item.matches(currentItem);
						if (activity.cacheService.hasItem(url))
						{
							CacheItem entry = activity.cacheService.getItem(url);
							if (entry.downloaded && !(allowExpiredDownload && activity.cacheFileExists(url)))
							{
								activity.cacheService.setDownloaded(url, false);
								updateNeeded = true;
							}

							CacheItem.CacheState state = entry.state;
							// A queued entry starts downloading when auto-download is on.
							// Otherwise an entry marked PLAYING or STREAMING that is not the
							// current item of this playlist is reset to STOPPED.
							if (doAutoDownload && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri, false, false);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!playingThisPlaylist || !matches))
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								updateNeeded = true;
							}
						}

						// The current item of this playlist then takes its state from the service:
						// STREAMING or PLAYING while playing, PAUSED when paused. A stopped
						// service leaves the state as it is.
						if (playingThisPlaylist && matches)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									updateNeeded = true;
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									updateNeeded = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								updateNeeded = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are checked; states are
					// left alone.
					final int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
								&& !(allowExpiredDownload && activity.cacheFileExists(url)))
						{
							activity.cacheService.setDownloaded(url, false);
							updateNeeded = true;
						}
					}
				}
			}
			return new Boolean(updateNeeded);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
	 * is set when bindService is called and cleared only in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The seek bar is set up first so it reflects the service right away.
			updateSeekBar();
			// A service already paused makes the time label blink.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (refreshBlinker != null)
				{
					refreshBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's. If it already
				// holds the same playlist, the screen adopts the service's instance so current
				// index and state match. A service playing a different non-empty playlist is left
				// alone.
				if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(svcPlaylist))
				{
					playlist = svcPlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// A pending auto-start plays the first track once the service is known.
				if (autoStartPending)
				{
					playTrackAt(0);
					autoStartPending = false;
				}
			}

			// Indicators are drawn from the saved preferences, not from either playlist.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Set from the return value of bindService in onStart and set again in onServiceConnected;
	 * onStop clears it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The cache index file is queued for loading before the status task starts, and the
			// task must get its activity before execute.
			cacheService.queueLoad("Audio250793_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio250793.this;
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache connection is dropped together with the binding.
			cacheConnection = null;
		}
	};

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so another
	 * screen's playback never changes these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context contextParm, Intent intentParm)
		{
			String action = intentParm.getAction();

			if (isPlayingThisPlaylist())
			{
				if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intentParm.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
					intentParm.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);

					// valueOf throws if the STATE extra is missing or is not an exact
					// PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
					case Stopped:
					{
						// Looked up again here because onStop sets seekBar to null.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((refreshBlinker != null) && (currentTimeView != null))
						{
							refreshBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title, unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							statusText = "";
							setTrackTitle("");
						}
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							// Preparing shows the service's now-playing text and the pause button,
							// and resets progress to 0:00.
							statusText = audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}
						updatePlayPauseButtons(true);
						if ((refreshBlinker != null) && (currentTimeView != null))
						{
							refreshBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((refreshBlinker != null) && (currentTimeView != null))
						{
							refreshBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						// Paused shows the play button and starts the blinking time label; the
						// other states stop the blinker and force the label visible.
						updatePlayPauseButtons(false);
						if (refreshBlinker != null)
						{
							refreshBlinker.start();
						}
						break;
					}

					default:
					{
						break;
					}
					}
					// Every state change redraws the rows so each shows its current state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position extra is used both as seek bar progress and, through
						// TimeFormatter, as the time label.
						int playerPos = intentParm.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(playerPos);
						setCurrentTimeText(TimeFormatter.format(playerPos));
					}
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intentParm.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
					{
						// a stopped player clears the text unless it already shows "no track"
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						// A missing or empty text shows the no_track string.
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action))
				{
					String errorMessage = intentParm.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
					// A null message leaves the title unchanged.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context contextParm, Intent intentParm)
		{
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context contextParm, Intent intentParm)
		{
			String action = intentParm.getAction();

			if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Applies the playlist manager's results. A loaded playlist is adopted, handed to the service
	 * and saved; a missing saved playlist triggers an expand; an expanded one is adopted and the
	 * refresh spinner is hidden.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context contextParm, Intent intentParm)
		{
			String action = intentParm.getAction();
			boolean shouldContinuePlayback = false;

			if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the same playlist as the old one, false when it plays another. Example:
				// the service plays a different playlist, so it is not switched to the loaded one.
				shouldContinuePlayback = (audioService != null);
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null)
					{
						shouldContinuePlayback = svcPlaylist.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio250793_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// The modes stored in preferences win over whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The adopted playlist is written back through the playlist manager.
					savePlaylist();

					if (shouldContinuePlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (refreshBlinker != null)
								{
									refreshBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved could be loaded, so the playlist is expanded from its resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				shouldContinuePlayback = (audioService != null);
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null)
					{
						shouldContinuePlayback = svcPlaylist.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio250793_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (shouldContinuePlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner is hidden even when the manager had no playlist to give.
				hideRefreshing();
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intentParm.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be an exact PlaylistStatus name. Only an expansion error
					// needs handling, to stop the spinner.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusString);
					switch (loadStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshing();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Default ARGB colours until applyToolbarTheme replaces them; the icon colour draws the
	 * controls and the tint colour the inactive indicators.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	private CacheConnection cacheConnection;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows it once the item is there.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and kept in
	 * the bundle.
	 */
	private boolean needRefresh;

	/**
	 * One Toast is reused, so repeated toggles replace the text instead of stacking messages.
	 */
	private Toast toast = null;

	private Playlist playlist;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio250793_activity_title);

		// The controls layout is inflated into the stub; if nothing is inflated the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null)
		{
			shuffleIndicatorButton.setOnClickListener(this);
		}

		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null)
		{
			repeatIndicatorButton.setOnClickListener(this);
		}

		// The list needs its view and a LinearLayoutManager before refreshPlaylistView can attach
		// an adapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restoring first matters: whether track info was open decides the maximum age passed to
		// the playlist load below.
		boolean restoringTrackInfo = restoreFromBundle(savedInstanceState);

		autoStartPending = false;

		// If the manager is already loading, as after a rotation, no second load is started; only
		// a fresh launch computes expandability here, since otherwise the bundle supplies it.
		if (Audio250793_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio250793_track_types, R.array.Audio250793_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio250793_PlaylistManager.isExpanding(this))
			{
				showRefreshing();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio250793_track_types, R.array.Audio250793_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// a saved playlist is reused for one day unless track info is being restored
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that needs no expanding is built straight from the resource arrays
				// with the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio250793/playlist_731732_495624_250793";
				expander = expander
						.fromResources(this, R.array.Audio250793_track_files, R.array.Audio250793_track_titles,
								R.array.Audio250793_track_descriptions, R.array.Audio250793_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no accent, so the colours come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	private void setTrackTitle(final String statusTextParm)
	{
		// Stored before the view check so the text is kept for the bundle even without a title
		// view.
		statusText = statusTextParm;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(final String timeText)
	{
		// Looked up lazily and cached; a missing view makes the call a no-op.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(final String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * True only for a non-null url that differs from the last url whose HTML fetch failed or gave nothing useful.
	 */
	private boolean isNewBadHtml(final String htmlId)
	{
		return (htmlId != null) && !htmlId.equals(lastBadHtml);
	}

	// true when the cache service has a local file for this url
	private boolean cacheFileExists(final String url)
	{
		// Needs a bound cache service and a non-empty url; otherwise false without touching the
		// file system.
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Volatile so a write from a fetch listener is seen on the main thread; saved and restored
	 * with the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose details are being fetched; it is saved as a parcelable so that when the working
	 * dialog is shown again after recreation, onPrepareDialog restarts the fetch from it.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo and the fetch listeners and saved
	 * in the bundle so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * The running fetch; cancelled when the working dialog is cancelled and in onDestroy.
	 */
	TrackInfoLoader trackInfoTask;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleThis = menu.findItem(R.id.shuffle_mode);
		if (shuffleThis != null)
		{
			SubMenu submenu = shuffleThis.getSubMenu();
			if (submenu != null)
			{
				// The submenu check marks follow the stored modes: SEQUENTIAL checks off, anything
				// else checks on.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem setThis = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (setThis != null)
				{
					setThis.setChecked(true);
				}
			}
		}

		MenuItem repeatThis = menu.findItem(R.id.repeat_mode);
		if (repeatThis != null)
		{
			SubMenu submenu = repeatThis.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int setId = R.id.repeat_mode_off;
				// Each repeat mode maps to its submenu item; an unknown mode keeps the off item.
				switch (repeatMode)
				{
				case OFF:
					setId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					setId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					setId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem setThis = submenu.findItem(setId);
				if (setThis != null)
				{
					setThis.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			// The result code is ignored; the permission is checked again. If granted and a
			// request is pending, it goes on to the storage permission step; if not, the pending
			// request is dropped.
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setTrackSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing sits in the action bar it gets the share icon; otherwise the item is
		// removed.
		if (shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefresh is set. A spinner asked for earlier is
		// shown now that the item is there.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				showRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean result = false;
		switch (itemId)
		{

		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		// Shuffle items return false, so the final line also passes them to the base class.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		// Repeat items act only when a playlist exists; otherwise they reach the base class.
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.share:
		{
			String shareText = "";
			// A prepared service supplies the share text, plus the item's url for web links;
			// otherwise the playlist's current item is used. Either way an empty result falls back
			// to the app name.
			if (audioService != null && audioService.isPrepared())
			{
				String trackName = audioService.getNowPlayingText();
				if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isWebLink())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			}
			else
			{
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);

			result = true;
			break;
		}

		case R.id.refresh:
			// The scroll position and playback state are saved before the playlist is expanded
			// again.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		default:
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and playback state are saved each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
		case DLG_WORKING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the working dialog cancels a running fetch and forgets its item, so a
			// late result has nothing to show.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DLG_WORKING);
					}
				}
			});
			break;

		case DLG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
			// scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section is shown only when its text is non-empty and hidden otherwise, so reusing
		// the dialog never shows an earlier track's details.
		if (id == DLG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (trackArtistHeading != null)
					{
						trackArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackArtistLine != null)
					{
						trackArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackArtistTextView != null)
					{
						trackArtistTextView.setText(trackInfoArtist);
						trackArtistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackArtistHeading != null)
					{
						trackArtistHeading.setVisibility(View.GONE);
					}
					if (trackArtistLine != null)
					{
						trackArtistLine.setVisibility(View.GONE);
					}
					if (trackArtistTextView != null)
					{
						trackArtistTextView.setVisibility(View.GONE);
					}
				}

				View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (trackAlbumHeading != null)
					{
						trackAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackAlbumLine != null)
					{
						trackAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackAlbumTextView != null)
					{
						trackAlbumTextView.setText(trackInfoAlbum);
						trackAlbumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackAlbumHeading != null)
					{
						trackAlbumHeading.setVisibility(View.GONE);
					}
					if (trackAlbumLine != null)
					{
						trackAlbumLine.setVisibility(View.GONE);
					}
					if (trackAlbumTextView != null)
					{
						trackAlbumTextView.setVisibility(View.GONE);
					}
				}

				View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (trackYearHeading != null)
					{
						trackYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackYearLine != null)
					{
						trackYearLine.setVisibility(View.VISIBLE);
					}
					if (trackYearTextView != null)
					{
						trackYearTextView.setText(trackInfoYear);
						trackYearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackYearHeading != null)
					{
						trackYearHeading.setVisibility(View.GONE);
					}
					if (trackYearLine != null)
					{
						trackYearLine.setVisibility(View.GONE);
					}
					if (trackYearTextView != null)
					{
						trackYearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog has laid out its
							// content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DLG_WORKING)
		{
			final AudioItem track = pendingTrackInfoItem;

			if (track != null)
			{
				// Only the asset and URL tasks fill in the tags.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Live streams fetch their status page unless this url is the one that last
				// failed, in which case the dialog opens at once with empty metadata.
				if (track.type.isLiveStream())
				{
					if (isNewBadHtml(track.uri))
					{
						pendingTrackInfoItem = track;
						final HtmlTrackInfoTask.Listener listener = new HtmlTrackInfoTask.Listener()
						{
							@Override
							public void onMetadataRetrieved(final TrackMetadata result)
							{
								// A page with nothing useful is recorded too, so it is not fetched again.
								if (result == TrackMetadata.empty())
								{
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, result);
							}

							@Override
							public void onTrackInfoError(final String message)
							{
								// The handler is a final field created with the activity, so the
								// error handling is always posted to the main thread.
								if (handler != null)
								{
									lastBadHtml = track.uri;
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											pendingTrackInfoItem = null;
											trackInfoTask = null;
											removeDialog(DLG_WORKING);
											Toast.makeText(Audio250793.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}

							@Override
							public void onTrackInfoCancelled()
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DLG_WORKING);
							}
						};
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { track.uri });
					}
					else
					{
						showTrackInfo(track, TrackMetadata.empty());
					}
				}
				else
				{
					// Other tracks read their tags from the packaged asset or from the url, and
					// both listeners fill artist, album and year before showing the dialog.
					pendingTrackInfoItem = track;

					final UrlTrackInfoTask.Listener listener = new UrlTrackInfoTask.Listener()
					{
						@Override
						public void onResponse(final String title, final String album, final String artist, final String year, final TrackMetadata result)
						{
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							showTrackInfo(track, result);
						}

						@Override
						public void onTrackInfoError(final String message)
						{
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										pendingTrackInfoItem = null;
										trackInfoTask = null;
										removeDialog(DLG_WORKING);
										removeDialog(DLG_TRACK_INFO);
										Toast.makeText(Audio250793.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}

						@Override
						public void onTrackInfoCancelled()
						{
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DLG_WORKING);
						}
					};

					if (track.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String fileName = track.uri;

							// The folder prefix is only added when it is non-empty. Example:
							// folder "F" and url "a.mp3" open "F/a.mp3".
							// Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
							// the one the screen builds it with.
							String folder = playlist != null ? playlist.folder : "Audio250793/playlist_731732_495624_250793";
							if ((folder != null) && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}

							// If the asset cannot be opened, the fetch is dropped and the working
							// dialog is removed on the next main-loop turn.
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DLG_WORKING);
									}
								});
							}
						}
					}
					else
					{
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] { track.uri });
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the working dialog is
				// removed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DLG_WORKING);
						}
					});
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem infoItem, final TrackMetadata metadata)
	{
		// The fetch references are cleared at once; the dialog work is posted so it runs on the
		// main thread even when the result arrives elsewhere.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DLG_WORKING);

					// Example: item title "Radio" and song "X" give a title of "Radio", a blank
					// line, then "X". The status lines come from the metadata's online flag,
					// listener counts and bitrate, each on its own line.
					if ((metadata != null) && (metadata != TrackMetadata.empty()))
					{
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = infoItem.title + separator + separator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = infoItem.title;
						}

						String statusString = metadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						statusString += separator;
						statusString += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						statusString += separator;
						statusString += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						statusString += separator;
						statusString += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						statusString += separator;
						statusString += getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = statusString;
					}
					else
					{
						trackInfoTitle = infoItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are left as the fetch set them: the asset or URL
					// task's tags, else blank, so onPrepareDialog hides the sections without one.
					trackInfoDescription = infoItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewBadHtml(infoItem.uri);
				}
			});
		}
	}

	// builds the "listening to" text: title with its details in parentheses, or the url
	private String getNowPlayingText(AudioItem item)
	{
		// Example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". With
		// no title, the url is used. A result is wrapped in the listening_to string; none gives "".
		String text;
		if (item != null)
		{
			text = item.title;
			if ((text != null) && (text.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
						{
							details += ", " + album;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					text = details + ")";
				}
				// A web-link item also gets its url appended after a space.
				if (item.isWebLink())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running fetch is cancelled and the service reference dropped, so later callbacks find
		// nothing to update.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColorParm, int accent)
	{
		// -1 means no swatch colour, so the controls background stays unchanged; the accent still
		// goes to applyToolbarTheme.
		if (toolbarColorParm != -1)
		{
			toolbarColor = toolbarColorParm;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accent);
	}

	private void applyToolbarTheme(int accent)
	{
		// With no accent the icon colour is the toolbar theme's text colour; otherwise it is the
		// accent.
		if (accent == -1)
		{
			int themeAttrID = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeAttrID != 0)
			{
				toolbarIconColor = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, themeAttrID));
			}
		}
		else
		{
			toolbarIconColor = accent;
		}

		// The tint is the theme's secondary text colour derived from the icon colour; it draws the
		// inactive shuffle and repeat indicators, and the icon colour draws everything else.
		tintColor = toolbarIconColor;
		int themeAttrID = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeAttrID != 0)
		{
			tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveTheme(this, themeAttrID), toolbarIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(toolbarIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Each flag gates both adding the menu entry and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareInActionBar = true;

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu aMenu, int position)
	{
		AudioItem item = null;
		if (playlist != null)
		{
			// Entries are added only for a valid row; each uses the row position as its item id so
			// onContextItemSelected can recover it.
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
				if (item != null)
				{
					aMenu.setHeaderTitle(item.title);
					aMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					aMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs telephony hardware.
				if ((ringtoneMenuEnabled) && hasTelephony())
				{
					aMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled)
				{
					aMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled)
				{
					aMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled)
				{
					aMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private void setTrackAsSound(final int position, final int ringtoneType)
	{
		// Setting a sound needs mounted external storage. Live streams are refused, and a ringtone
		// is refused on devices without telephony; otherwise SetRingtoneService gets the item, the
		// playlist folder and the sound type.
		String dirState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(dirState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String noExternalStorageMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, noExternalStorageMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The type is 1, 2 or 3 and doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to a sound type. The pending fields are
	 * cleared once the sound is set or the request is refused.
	 */
	private void setTrackSoundWithPermission(final int type, final int position)
	{
		pendingRequestCode = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the explanation dialog asks first; OK requests the
			// permission, Cancel or back drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored type, which is the same value passed in unless
							// something cleared it first.
							ActivityCompat.requestPermissions(Audio250793.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			switch (type)
			{
			case 1:
			{
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the sound type from setTrackSoundWithPermission; an empty result
		// array is treated as refused.
		switch (requestCode)
		{
		case 1:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		// The pending request is dropped after any answer, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens this package's page in the system write-settings screen; the outcome
					// comes back in onActivityResult.
					writeSettingsIntent.setData(Uri.parse("package:com.galrimex.via.vallen.kalhonahoo"));
					startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private String getSoundTypeName(int type)
	{
		String result = "";
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types have a name; setTrackAsSound is only called
			// with those.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();
		if (id == R.id.play)
		{
			// The service is given this screen's playlist before the play intent, which starts at
			// its current index, or 0 with no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", startIndex);
				serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only this screen's current index moves and the rows are redrawn.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (playingThisPlaylist)
			{
				Intent previousTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousTrackIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (playingThisPlaylist)
			{
				Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextTrackIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// Modes are kept in a named preferences file under REPEAT_MODE and PLAYLIST_MODE, apart
		// from the getPreferences file that holds the scroll position.
		SharedPreferences preferences = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// valueOf throws if the stored string is not a RepeatMode name; a missing value gives
			// OFF.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			repeatMode = playlist != null ? playlist.repeatMode
					: audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// valueOf throws if the stored string is not a ShuffleMode name; a missing value gives
			// SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			shuffleMode = playlist != null ? playlist.shuffleMode
					: audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time label between visible and invisible; the blinker is started
	 * for Paused and stopped, with the label forced visible, for other states.
	 */
	private BlinkController refreshBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastText)
	{
		if (playlist != null)
		{
			// This screen's playlist gets the mode first and is reshuffled when shuffling is
			// turned on.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's copy is reshuffled unless hasSameOrder says it already matches
				// this screen's order; with no screen playlist it is always reshuffled.
				if ((playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true)
				{
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next loadShuffleMode reads the new value.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText)
	{
		if (audioService != null)
		{
			// Both the service and this screen's playlist get the mode, then it is stored under
			// REPEAT_MODE.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void showToast(final String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null)
		{
			// Sequential shows the plain icon in the dimmer tint colour; shuffle keeps the icon
			// and uses the full icon colour.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicatorButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null)
		{
			// OFF uses the dim tint; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to
			// the plain repeat icon, both in the full icon colour.
			switch (repeatMode)
			{
			case OFF:
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
				repeatIndicatorButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, this screen has a playlist, and the service's
		// playlist is the same one.
		boolean result = (audioService != null);
		if (result)
		{
			result = playlist != null;
			if (result)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				result = playlist.isSamePlaylist(svcPlaylist);
			}
		}
		return result;
	}

	private void updateSeekBar()
	{
		// Always looked up again, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// A cleared title view, as after playTrackAt or onStop, makes the title reload
					// from the service.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// -1 means no position or duration is known, which shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// While playing, progressUpdater is scheduled a second later and keeps
						// rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and the service is told only if it still
						// plays this playlist; the time label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself each second while the service plays; it stops once playback stops
			// or the service or seek bar is gone.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is shown only while playing this playlist; otherwise the play button is
		// shown.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The current index is set first. Playback starts only when the adapter has an item at
			// that index and the service is bound; for an index past the end nothing is sent.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the title view makes the next updateSeekBar reload the title from the
			// service.
			titleView = null;
			// A first play before binding completes starts the service and binds to it.
			// serviceBinding blocks onStart from binding a second time.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	// hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void applyPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				// A service playing a different playlist keeps it and nothing is handed over.
				// Otherwise the service's current item is located in the new playlist, first as an
				// item, then by its url. Example: the track at index 3 that is now row 5 makes row
				// 5 current.
				Playlist.syncState();
				if (!svcPlaylist.matches(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.SAVE", null, this, Audio250793_PlaylistManager.class);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250793_playlist.json");
		// The manager reads the playlist from the static setter, so it is set before the service
		// is started.
		Audio250793_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; with no such row 0 is stored.
			// refreshPlaylistView scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so the restored dialog opens at the same
		// place.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// returns true when track info was being shown or fetched
	private boolean restoreFromBundle(Bundle savedInstanceState)
	{
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Track info is being restored when its dialog was open or a fetch was pending.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// A saved title is shown at once, before the service reconnects.
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		return restoringTrackInfo;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are reloaded on restart; the ad is refreshed at the same
		// time.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus loadStatus = Audio250793_PlaylistManager.readStatus(this);
			// An expanded playlist is expanded again. A saved one is reloaded if under one day
			// old.
			if (loadStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (loadStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void startPlaylistLoad(long maxAge)
	{
		// The saved file and maximum age go to the playlist manager; its answer arrives through
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.LOAD", null, this, Audio250793_PlaylistManager.class);

		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250793_playlist.json");
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250793_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio250793/playlist_731732_495624_250793";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager is seeded with a playlist carrying the id, modes and owner before the
		// resource ids are sent for expansion.
		Audio250793_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250793_track_files);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250793_track_titles);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250793_track_descriptions);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250793_track_types);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250793_playlist.json");
		// The manager is asked to save after expanding; the EXPANDED branch of the receiver does
		// not call savePlaylist itself.
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner shows now, or as soon as the refresh menu item exists.
		showRefreshing();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			// The adapter is created once, with this activity as its click and menu callbacks;
			// later calls only swap in the new playlist.
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250793);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				// Restores the scroll position saved by savePlaybackState, 0 if none.
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending auto-start plays the first track only when the service is stopped, or
			// paused on another playlist; the flag is cleared either way.
			if (autoStartPending && (playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding keeps repeated onStart calls from binding twice before the connection
		// arrives. onStop resets both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters and nulls them so the
		// next onStart registers fresh ones.
		if (audioServiceReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250793.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, receiverFilter);
			}
		}

		// The seek bar is refreshed now, and again once the service connects.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// A manager-backed playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Audio250793_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The status task is cancelled before the cache service is unbound, since it reads that
		// service through the activity.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds also when a bind was requested but not yet connected, and resets both flags so
		// onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are cleared so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		hideRefreshing();
	}

	private boolean hasTelephony()
	{
		// Devices without a TelephonyManager are treated as having telephony; otherwise a phone
		// type of NONE means none.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Below Android M no special permission is needed, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void showRefreshing()
	{
		// onCreate can run this before the menu exists; progressActive then remembers the request
		// for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	private void hideRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Any remembered spinner request is dropped as well.
		progressActive = false;
	}
}
