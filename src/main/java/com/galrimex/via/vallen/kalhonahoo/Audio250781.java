/*
 * Drives an audio playlist screen: it builds or loads a playlist, binds to a playback service and
 * a download-cache service, and mirrors the player's state in play and pause buttons, a seek bar,
 * a track title and a scrolling list. onCreate either builds the playlist from resource arrays at
 * once or, when the playlist is expandable, asks a playlist manager service to load or expand it;
 * results return as broadcasts that PlaylistManagerReceiver handles by replacing the shared
 * playlist field, handing it to the player service and refreshing the list. onStart binds both
 * services and registers three receivers, and onStop undoes each of those steps, so the bound
 * flags and receiver fields must stay paired with that lifecycle. Context-menu groups lead to a
 * track info fetch, to ringtone setting behind a settings-write and storage permission flow, to
 * sharing and to cache downloads. Shuffle and repeat modes are kept in shared preferences and
 * applied to both the screen's playlist and the service's.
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

public class Audio250781 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder, View.OnClickListener
{

	/**
	 * One helper is shared by every instance of this screen because the field is static;
	 * isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@SuppressWarnings("unused")
	private static boolean enabled = true;

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio250781_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in the
	 * instance state and replayed in onCreate, and the receiver compares it with no_track to
	 * decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Starts as STREAM and is overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Set true when the system retains state for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean retainedForConfigChange;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created lazily by showToast and then reused, so each later message updates the text of this
	 * one Toast object before showing it.
	 */
	private Toast toast = null;

	private View trackInfoView;
	/**
	 * The trackInfo fields feed the info dialog (id 2); setTrackInfo and the fetch callbacks fill
	 * them, and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
	 * trackInfoScrollY is the description's scroll offset, restored by a posted scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up. A saved non-null
	 * value makes onCreate treat info as showing; showTrackInfo, showTrackInfoError and the
	 * dialog's cancel listener clear it.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
	 * the result callbacks clear it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Uri of the last live stream whose status page failed or gave empty metadata; isNewBadHtml
	 * compares against it so that page is not fetched twice in a row. The volatile modifier makes
	 * a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track types make the playlist expandable; it decides whether onCreate
	 * and onRestart go through the manager service and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, refreshList or the player connection starts track 0 once both a playlist and the
	 * service are present, and then clears it; onCreate resets it to false.
	 */
	private boolean needsPlaylistLoad;
	private int toolbarColor;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * -1 means the app name resource id has not been looked up yet; onCreate resolves it once and
	 * the share paths use it as the fallback text.
	 */
	int appNameId = -1;
	/**
	 * Tint for play, pause, prev, next, the title and both times, and for the shuffle and repeat
	 * indicators when active; applyToolbarColors replaces it from the toolbar theme or the
	 * swatch's text color.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when inactive; applyToolbarColors derives it as
	 * the theme's secondary text color against themeColor.
	 */
	private int controlTint = 0xdfffffff;
	/**
	 * Both are -1 when no ringtone request is pending. handleRingtoneRequest and
	 * requestWriteSettings store the group code (1 ringtone, 2 notification, 3 alarm) and the list
	 * position here so they survive the permission or settings round trip, and each outcome resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Flipped by the blinker runnable on every run to alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * serviceBinding is set before bindService so onStart does not bind a second time while a
	 * connection is pending; serviceBound is set in onServiceConnected. Both stay true until
	 * onStop clears them.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and the matching branches of
	 * onContextItemSelected; all start true.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * The refresh menu item, or null before the menu exists or when refresh was removed;
	 * showRefreshItem can show the spinner only through it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can apply it
	 * once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; onCreate sets it for expandable playlists and
	 * it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is meant to be visible; its OK and cancel handlers clear it, and
	 * it is saved so onCreate can restore it.
	 */
	boolean showingTrackInfo;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The screen's playlist; replaced when the manager broadcasts a loaded or expanded list, and
	 * swapped for the service's own object when both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheConnection cache;
	/**
	 * Set by cacheConnection when the cache service binds and cleared in onStop; actions fall back
	 * to starting AudioCacheService by intent while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService in onStart, so a failed bind is retried on the next onStart.
	 */
	private boolean cacheServiceBound;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio250781_activity_title);

		// Inflates the media controls into the stub. With NO_ID the inflated root keeps the id
		// from its own layout instead of taking one from the stub.
		ViewStub mediaControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (mediaControlsView != null)
		{
			mediaControlsView.setLayoutResource(R.layout.music_controls);
			mediaControlsView.setInflatedId(View.NO_ID);
			View inflated = mediaControlsView.inflate();
			if (inflated == null)
			{
				mediaControlsView.setVisibility(View.GONE);
			}
		}

		// Each control is optional: a view missing from the layout simply gets no click listener,
		// and onClick dispatches all of them by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
		// size, so it can skip a full relayout.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// Local flag that shadows the field; it also becomes true when a pending fetch was
		// restored, which later drops the load age to 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrack counts as showing track info even if the flag itself was false.
			showingTrackInfo = (pendingTrack != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Replays the title text shown before recreation, before any service broadcast can
			// update it.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Starts false on every create, so only later code can request the automatic start of
		// track 0.
		needsPlaylistLoad = false;
		// When the manager service is not already loading, this screen starts its own work;
		// otherwise the in-flight load will arrive by broadcast.
		if (!Audio250781_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250781_track_types, R.array.Audio250781_track_files);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent to the manager as the
				// MAX_AGE_MILLISECS extra.
				long maxAge = 24 * 60 * 60 * 1000L;
				// With track info showing or pending, the age passed becomes 0 instead of one day.
				if (showingTrackInfo || pendingTrack != null)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// under the fixed playlist id, with the stored shuffle and repeat modes and this
				// class as owner, then shown at once by refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio250781/playlist_731732_495624_250781";
				expander = expander.fromResources(this, R.array.Audio250781_track_files, R.array.Audio250781_track_titles, R.array.Audio250781_track_descriptions, R.array.Audio250781_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here; after recreation the value
			// restored from the bundle is kept.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250781_track_types, R.array.Audio250781_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// An expansion already in progress gets the refresh spinner, deferred through
			// progressWhenReady if the menu does not exist yet.
			if (Audio250781_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}

		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, containerLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();
		// -1 asks applyToolbarColors to take the text color from the toolbar theme rather than
		// from a given tint.
		this.applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With showShareAction the share item is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (showShareAction)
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

		// The refresh item is kept and remembered only when needRefresh is set, and a spinner
		// requested earlier is applied now that the item exists.
		if (this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady)
			{
				this.showRefreshItem();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				// Each time the menu opens, the submenu entry matching the stored shuffle mode is
				// checked, so the menu follows changes made through the shuffle icon.
				Playlist.ShuffleMode playMode = loadShuffleMode();
				int subMenuId = R.id.shuffle_mode_off;
				switch (playMode)
				{
					case SHUFFLE:
						subMenuId = R.id.shuffle_mode_on;
						break;
					case SEQUENTIAL:
					default:
						subMenuId = R.id.shuffle_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				// Same for repeat: OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all
				// entries, and any other value falls back to off.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int subMenuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						subMenuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuId = R.id.repeat_mode_all;
						break;
					default:
						subMenuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only branches that set handled stop the call from reaching the superclass.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				break;
			case R.id.shuffle_mode_off:
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is stored before expansion replaces the playlist, so
				// refreshList can scroll back to it.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Stop is requested by sending the service's own stop action to its own class.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			case R.id.share:
				{
					// Message order: the service's now-playing text (unless it is the no_track
					// string) wrapped in listening_to, then a space and the uri for a web link;
					// with no prepared service the playlist's current track is described instead;
					// an empty result falls back to listening_to with the app name.
					String message = "";
					if (audioService != null && audioService.isPrepared())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isWebLink())
						{
							if (message.length() > 0)
							{
								message += " ";
							}
							message += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// describeTrack already wraps its text in listening_to, or returns "" when
						// there is nothing to describe.
						message = describeTrack(playlist.getCurrentItem());
					}

					if (message.length() == 0)
					{
						message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					}

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(shareIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids carry the list position, because onCreateItemContextMenu adds every entry with
		// the position as its id; the group id selects the action.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Groups 1 to 3 set a ringtone, notification or alarm sound. Writing system settings
			// must be allowed first; otherwise requestWriteSettings opens the system page and
			// onActivityResult resumes the request.
			case 1:
				if (showRingtoneMenu)
				{
					if (canWriteSettings())
					{
						handleRingtoneRequest(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						handleRingtoneRequest(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						handleRingtoneRequest(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				break;
			// Group 4 shares one track by its description; a missing playlist or item shows an
			// error toast and starts nothing.
			case 4:
				if (showShareMenu)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioToShare = playlist.getItem(position);
						if (audioToShare != null)
						{
							String message = describeTrack(audioToShare);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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


					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Group 6 records the track and opens the progress dialog; onPrepareDialog for id 3
			// then starts the info fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingTrack = track;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads and plays a downloadable, non-live track: through the bound cache
			// service when present, else by starting AudioCacheService with the uri and AUTOPLAY
			// true.
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(track.uri, false, true);
						else
						{
							Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true);
							startService(intent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// Group 12 follows the same rules as group 11 with autoplay false.
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(track.uri, false, false);
							else
							{
								Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
								intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

				}
				break;
			// Group 13 cancels a download only through a bound cache service; without one it does
			// nothing.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen position.
			case 14:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Group 16 pauses only when the service is playing this playlist and the position is
			// its current track; errorCount is reset and auto-resume turned off first.
			case 16:
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			// Group 17 stops under the same conditions as group 16.
			case 17:
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			// Group 18 restarts from zero: for the current track in the service it seeks to 0 and
			// resets the cached position; for any other track it resets only the cached position.
			// The list redraws when either happened.
			case 18:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setPosition(playlist.getUri(position), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Group 19 deletes the cached file, through the bound service or by a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(track.uri);
						else
						{
							Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every listed group reports the item as handled, even when its show flag blocked the
		// action.
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingTrack is written only when set, so a bundle without it reads back as null in
		// onCreate.
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is stored on every pause so refreshList can restore it on the next
		// create.
		saveListPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, a returning screen either re-expands (status EXPANDED) or
		// reloads the saved file with the one-day age (status SAVED); other statuses change
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio250781_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the player with the START action and player type 0; the two flags keep a pending
		// bind from being issued twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind's result becomes the bound flag directly.
		if (!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registration happens once per start/stop cycle.
		if (audioServiceReceiver == null)
		{
			final IntentFilter theFilter = new IntentFilter();
			theFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED");
			theFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			theFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED");
			theFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED");
			theFilter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, theFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Before the player connects audioService may be null, in which case updateSeekBar only
		// disables the bar.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable)
		{
			if (!Audio250781_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// Cancelling the cache state task keeps its loop from touching the services after they are
		// unbound below.
		if (playbackStateTask != null)
		{
			playbackStateTask.cancel(true);
			playbackStateTask = null;
		}

		// Unbinds a bind that is connected or still pending. Both flags are reset so onStart
		// binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// The cached title and seek bar views are dropped so updateSeekBar and setTrackTitle look
		// them up again; a null titleView also makes updateSeekBar refresh the title.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A running fetch is cancelled so its callbacks do not post work for this destroyed
		// screen.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dialog 2 shows track info; the inflated view is kept in trackInfoView so
			// onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			// Dialog 3 is the indeterminate wait shown during a fetch.
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the dialog stops the fetch and removes dialog 3, so the next
						// showDialog(3) builds it again and onPrepareDialog runs a new fetch; with
						// no task running, cancel does nothing more.
						if (Audio250781.this.trackInfoTask != null)
						{
							Audio250781.this.trackInfoTask.cancel(true);
							Audio250781.this.trackInfoTask = null;
							Audio250781.this.pendingTrack = null;
							Audio250781.this.removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text only when its string is non-empty, and hides all three otherwise.
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the newly set description has
							// been laid out.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
								scroll.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts a fetch for pendingTrack; with none, the dialog is removed.
			final AudioItem item = pendingTrack;
			if (item != null)
			{
				// Only the asset and URL tasks fill in the tags.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Live streams read a status page; a uri equal to lastBadHtml skips the fetch and
				// shows the info with empty metadata.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrack = item;
						TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener()
						{
							@Override
							public void onMetadataRetrieved(TrackMetadata trackInfo)
							{
								// A page with nothing useful is recorded too, so it is not fetched again.
								if (trackInfo == TrackMetadata.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, trackInfo);
							}

							@Override
							public void onTrackInfoError(String message)
							{
								// A status page that could not be read is recorded, so it is not
								// fetched again.
								lastBadHtml = item.uri;
								showTrackInfoError();
							}

						};

						HtmlTrackInfoTask metadataTask = new HtmlTrackInfoTask(callback);
						trackInfoTask = metadataTask;
						// The task runs asynchronously; its listener calls showTrackInfo or
						// showTrackInfoError when it finishes.
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrack = item;
					TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener()
					{
						@Override
						public void onResponse(String title, String album, String artist, String year, TrackMetadata trackInfo)
						{
							// The tags the asset or URL task read are shown with the title and
							// description.
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							showTrackInfo(item, trackInfo);
						}

						@Override
						public void onTrackInfoError(String message)
						{
							showTrackInfoError();
						}

					};
					// Local assets are read through a file descriptor opened from the app's
					// assets; other tracks are read by URL.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String filename = item.uri;
							// Assets inside a folder are opened by a relative path. Example:
							// folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty
							// folder uses the file name alone.
							// Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
							// the one the screen builds it with.
							String folder = playlist != null ? playlist.folder : "Audio250781/playlist_731732_495624_250781";
							String path = filename;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the fetch state and removes
							// the dialog in a posted runnable, after showDialog has finished with
							// it.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}

						}

					}
					else
					{
						UrlTrackInfoTask streamTask = new UrlTrackInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// Posted for the same reason: the dialog being prepared is removed only after
				// showDialog returns.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the context-menu groups and map to the ringtone,
		// notification and alarm types; the position comes from pendingTrackIndex.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingTrackIndex holds the list position stored by
					// handleRingtoneRequest.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whether permission was granted or refused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * "Audio".toLowerCase() + "_event" yields "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "Title (Artist, Album, Year)" and leaves out the parts that are missing. Example:
	 * title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". A web link
	 * adds a space and the uri. With no title only the uri is used. The result is passed through
	 * listening_to, and is "" when the inner text is empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					// With an artist the album and year follow after commas; example: artist "A",
					// no album, year "1999" gives "Song (A, 1999)".
					if (haveArtist)
					{
						title += artist;

						if (haveAlbum)
						{
							title += ", " + album;
						}

						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (haveYear)
						{
							title += year;
						}
					}

					title += ")";
				}

				if (item.isWebLink())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				message = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					message = item.uri;
				}
			}
		}

		message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
		return message;
	}

	/**
	 * Fills the title, stream status and description fields that onPrepareDialog shows for dialog
	 * 2.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata info)
	{
		// TrackMetadata.empty() is compared by reference, not content.
		if (info != null && info != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// The song title from the stream is placed two line separators below the track title;
			// example: "Radio" and "Tune" give "Radio", a blank line, "Tune".
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// The status block has five lines: online or offline, current with unique listeners,
			// peak, maximum and bitrate, each from its string resource.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year stay as the fetch set them: the tags that the asset or URL task
		// read, else empty, so nothing from a previous track remains.
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the UI work to the main-thread handler, so a
	 * listener may call this from any thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			// In order: remove the wait dialog, fill the fields, scroll to the top, mark info as
			// showing, then show dialog 2.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A failed fetch removes the waiting dialog and reports the failure with a long toast.
	 */
	private void showTrackInfoError()
	{
		trackInfoTask = null;
		pendingTrack = null;
		removeDialog(3);
		Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Created while the activity is being constructed, so it posts to that thread's looper, the
	 * main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Created when the cache service connects and cancelled and cleared in onStop.
	 */
	private PlaybackStateTask playbackStateTask;
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * The first call creates the adapter, passing this screen as click listener and context-menu
	 * builder; later calls only hand the adapter the current playlist.
	 */
	private void refreshList()
	{
		if (recycler != null)
		{
			if (recycler.getAdapter() == null)
			{
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250781));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Scrolls to the position saveListPosition stored, or to 0 when none was stored.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A requested automatic start plays track 0 only when the service is stopped, or
			// paused on a different playlist; the request is cleared either way.
			if (this.needsPlaylistLoad && this.playlist != null && this.audioService != null)
			{
				boolean playerRunningPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playerRunningPlaylist))
				{
					this.playTrack(0);
				}

				this.needsPlaylistLoad = false;
			}
		}
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// The fallbacks (screen playlist, then service, then SEQUENTIAL) are reached only when
		// prefs is null.
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else
			{
				if (this.audioService != null)
				{
					mode = this.audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Same scheme as loadShuffleMode for the repeat mode, with OFF as the default.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.repeatMode;
			}
			else
			{
				if (this.audioService != null)
				{
					mode = this.audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; NO_POSITION, for example with an empty list,
			// is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the pause
					// completes.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Menu choices pass a null message, so only icon taps show a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when hasSameOrder(this.playlist) reports a
				// different order; after onServiceConnected adopts the service's list, both fields
				// can hold one object, which was just shuffled above.
				boolean filesMatch = (this.playlist != null) ? servicePlaylist.hasSameOrder(this.playlist) : false;
				if (!filesMatch)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		// The mode is saved before the toast, so loadShuffleMode already returns it.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Shuffle on keeps the current drawable and takes the active tint; off restores the shuffle
	 * drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeIndicator != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					shuffleModeIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeIndicator.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * The service receives the mode through its setter, the screen's playlist through its field;
	 * then the icon and stored preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK uses the single-repeat drawable in the active tint; ALL_TRACKS uses the plain
	 * repeat drawable in the active tint; OFF uses it in the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
				{
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatModeIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Requests a fresh expansion from the manager service. The result arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shown here stays until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250781_PlaylistManager.class);

		// The manager is first given a playlist holding only the id, modes and owner, through its
		// static setCurrentPlaylist, before the intent is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio250781/playlist_731732_495624_250781";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio250781_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250781_track_files);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250781_track_titles);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250781_track_descriptions);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250781_track_types);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250781_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the JSON file
		// itself, which is why the EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Second step of setting a sound: storage write permission. The group code doubles as the
	 * permission request code, so onRequestPermissionsResult can map the answer back to a ringtone
	 * type.
	 */
	private void handleRingtoneRequest(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		// Without permission, a rationale dialog comes first when the system advises one;
		// otherwise the permission is requested directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = this.getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed, so it
								// still holds the group stored on entry.
								ActivityCompat.requestPermissions(Audio250781.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
			}
			else
			{
				// The system's answer arrives in onRequestPermissionsResult, which calls
				// setRingtone with pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// With permission already granted the sound is set at once and the pending state
			// cleared.
			switch (requestCode)
			{
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step of setting a sound: asks the user to allow writing system settings, keeping the
	 * group and position pending across the trip to the system page.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		// 50 is the request code for the settings page; onActivityResult matches it with its own
		// constant of the same value.
		final int WRITE_SETTINGS = 50;
		String message = this.getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galrimex.via.vallen.kalhonahoo"));
						startActivityForResult(intent, WRITE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}

			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings page, the pending request continues to the storage step only when
		// writing is now allowed and both pending values are set; otherwise it is dropped.
		final int WRITE_SETTINGS = 50;
		if (requestCode == WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Before API 23 (M) the check is not made and writing is assumed allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Reports no phone service only when the telephony manager exists and returns PHONE_TYPE_NONE;
	 * a null manager counts as having one.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	/**
	 * Needs mounted external storage, an existing playlist and a valid position; live streams are
	 * refused for every type, and a ringtone is refused on devices without phone service.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		boolean externalStorageReady = false;
		final String state = Environment.getExternalStorageState();
		externalStorageReady = (Environment.MEDIA_MOUNTED.equals(state));

		if (externalStorageReady)
		{
			if (playlist != null)
			{
				AudioItem selection = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (selection != null)
				{
					if (selection.type.isLiveStream())
					{
						final String typeName = ringtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService gets the item, the playlist's asset folder and the
						// type; its result comes back as a RINGTONE_SET or ERROR broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", selection);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			final String typeName = ringtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this screen have names; any other value throws.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String name = null;
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * One listener serves both OK and Cancel; callers tell them apart by the which argument, and
	 * back-press or outside-tap cancels go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows the spinner in place of the refresh action; before the menu exists the request is
	 * remembered in progressWhenReady instead.
	 */
	private void showRefreshItem()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.progressWhenReady = false;
		}
		else
		{
			this.progressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any deferred request.
	 */
	private void hideRefreshItem()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Asks the manager to load the JSON file no older than the given age; the answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.action.LOAD", null, this, Audio250781_PlaylistManager.class);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250781_playlist.json");
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.action.SAVE", null, this, Audio250781_PlaylistManager.class);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250781_playlist.json");
		// The playlist is handed to the manager's static slot before the service starts, so the
		// SAVE action writes this list.
		Audio250781_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.syncState runs before the comparison below.
				Playlist.syncState();
				// When the service's list does not match the screen's, newPlaylist is handed over
				// only if it has the same id as the service's list; a different playlist in the
				// service is left alone.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Example: if the service list's current index 3 still holds the playing item,
					// 3 is reused; if it is -1 or points at another track, the playing item is
					// searched in newPlaylist, first as an item and then by uri, and its position
					// there, say 5, becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(current.uri);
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
				// The new list takes over the service's playback state, so rows show the right
				// playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}
			// When the service has no playlist at all, newPlaylist is handed over without any
			// index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// On connect the bar and buttons are synced, and a paused player starts the blinking
		// current time.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is given this screen's playlist; a service holding the same
				// playlist keeps its own object, which the screen and adapter then adopt so both
				// share one current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A requested automatic start plays track 0 here regardless of the player's state.
				if (needsPlaylistLoad)
				{
					playTrack(0);
					needsPlaylistLoad = false;
				}
			}
			// The icons are redrawn from the stored modes once the service is available.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueLoad("Audio250781_cache.dat");
			// The task is stored so onStop can cancel it.
			playbackStateTask = new PlaybackStateTask();
			playbackStateTask.activity = Audio250781.this;
			playbackStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cache = null;
		}
	};


	/**
	 * Each run flips the current-time view between visible and invisible; the receiver starts the
	 * blinker on pause and stops it, forcing the time visible, on play, stop and prepare.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			final TextView currentTimeTextView = currentTimeView;
			if (currentTimeTextView != null)
			{
				if (blinkVisible)
				{
					currentTimeTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeTextView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * A tint of -1 takes themeColor from the toolbar theme's text color; when no toolbar theme
	 * exists the previous themeColor is kept.
	 */
	private void applyToolbarColors(int tintColor)
	{
		if (tintColor == -1)
		{
			int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				themeColor = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, theme));
			}
		}
		else
		{
			themeColor = tintColor;
		}
		// controlTint equals themeColor unless a toolbar theme supplies a secondary text color.
		controlTint = themeColor;

		int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			controlTint = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveTheme(this, theme), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the body text color is applied
	 * either way, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int bodyTextColor)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;

			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null)
			{
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			String action = intent.getAction();
			if (isServicePlayingPlaylist())
			{
				if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
					intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant, since valueOf
					// throws for any other name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState)
					{
						// Stopped resets the bar and time to zero, shows the play button, stops
						// blinking and blanks the title unless it already shows no_track.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts the blinking time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;
						// Preparing shows the service's now-playing text and the pause button, and
						// resets position to 0:00.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
					}

					// Rows are redrawn after any state change so the list shows the new state.
					RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is used both as the seek bar progress and as input to
						// TimeFormatter, so both share one unit.
						int seekPosition = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a non-empty text arriving while the player is
					// stopped becomes "" when the current title is not no_track.
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && AudioService.PlaybackState.Stopped == audioService.getState())
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
					setTrackTitle(text);
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action))
				{
					// Errors replace the title text; a missing message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// updateService is false when there is no service, or when the service holds a
			// playlist other than the old one; && binds tighter than ||, so a service with a null
			// playlist still counts as updatable.
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The loaded list takes the stored shuffle and repeat modes, is synced to the
				// service, shown, and saved back through the manager.
				Playlist loadedPlaylist = Audio250781_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is built by expansion instead.
				expandPlaylist();
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a load, without a save, because the expansion was requested
				// with SAVE_AFTER_EXPANDING.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio250781_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner is cleared after an expansion even when no playlist came back.
				hideRefreshItem();
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250781.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen, by clearing the spinner.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
					switch (loadStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists and both are the same playlist; it
	 * gates the seek bar, buttons and broadcasts.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Example: with lastBadHtml "u1", "u2" gives true and "u1" gives false; a null uri is never
	 * fetched.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Updates the bar and time once and reschedules itself on the seek bar every 1000 ms while the
	 * service plays, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					// The check follows the update, so the final position is still shown once
					// after playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The pause button shows only when playing is true and the service is on this playlist;
	 * exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean actuallyPlaying = playing && isServicePlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((actuallyPlaying) ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((actuallyPlaying) ? View.VISIBLE : View.GONE);
	}

	private void updateSeekBar()
	{
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist; its maximum is the
			// track duration, with -1 positions and durations shown as 0:00.
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when titleView is null, which happens after
					// onStop or playTrack.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Only drags by the user seek, and only while the service plays this playlist; the
				// time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * The text is recorded in statusText even when no title view exists, so onSaveInstanceState
	 * still keeps it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Marks the track current, gives the service the whole playlist with errors reset and
	 * auto-resume off, then asks it to play that index.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The item is looked up through the adapter; without an adapter or a service nothing
		// plays, though the current index has already moved.
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar show the new track's title.
			titleView = null;

			// When not yet bound, the play intent itself is used to bind, and onServiceConnected
			// later syncs the controls.
			if (serviceBound)
			{
				updateSeekBar();
			}
			else
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's id is the list position and its group matches a case in onContextItemSelected;
	 * track info appears only when the item exists, and ringtone only on devices with phone
	 * service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				}

				if (showRingtoneMenu && hasPhoneService())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (showNotificationMenu)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmMenu)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareMenu)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}

			}
		}
	}

	/**
	 * Play sends the whole playlist and its current index, or 0 without a playlist; pause and stop
	 * go to the service only when it is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// Prev and next go to the service when it plays this playlist; otherwise they only
				// move the screen playlist's current index and redraw the rows.
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recycler.getAdapter();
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
			else if (viewId == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recycler.getAdapter();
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
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle icon toggles between SEQUENTIAL and SHUFFLE, starting from the
				// stored mode.
				Playlist.ShuffleMode playMode = loadShuffleMode();
				if (playMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread and redraws
	 * the list if any record changed.
	 */
	final class PlaybackStateTask extends AsyncTask
	{
		/**
		 * Set before execute; doInBackground reads the screen's playlist and services through it.
		 */
		Audio250781 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * With a player bound, each item's cache record is checked, queued downloads may start,
		 * and the playing state is copied onto the now-playing item; without one only the
		 * downloaded check runs. The loop stops early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// Both settings are read once, so the whole pass uses the same values.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
				{
					boolean isServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, nowPlaying is the empty item and
					// each row's isNowPlaying comes from matching against it.
					AudioItem nowPlaying = (isServicePlaylist) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = this.activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isNowPlaying = item.matches(nowPlaying);
							CacheItem cacheItem = null;

							if (this.activity.cacheService.hasItem(uri))
							{
								cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean cached = false;
									// A cached flag is kept only when caching is enabled and the
									// cache file exists. Otherwise the flag is cleared.
									if (   cachingEnabled
										&& this.activity.cacheService != null
										&& uri != null
										&& uri.length() > 0
										&& new File(this.activity.cacheService.getPath(uri)).exists()
									)
									{
										cached = true;
									}

									if (!cached)
									{
										this.activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								// PLAYING or STREAMING left on a row that is no longer the
								// service's current item is reset to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only while auto-download is enabled, and
								// never for live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isServicePlaylist || !isNowPlaying)
									{
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The now-playing row is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped player leaves its record unchanged.
							if (isServicePlaylist && isNowPlaying)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, only stale downloaded flags are cleared, by the same rule
					// as above.
					int numItems = this.activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean cached = false;
									if (   cachingEnabled
											&& this.activity.cacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(this.activity.cacheService.getPath(uri)).exists()
										)
									{
										cached = true;
									}

									if (!cached)
									{
										this.activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (this.activity.playlist != null)
				{
					AudioCacheService cacheService = this.activity.cacheService;
				}
			}

			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(changed);
		}

		/**
		 * The rows are redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed)
			{
				if (this.activity.recycler != null)
				{
					RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = this.activity.recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
