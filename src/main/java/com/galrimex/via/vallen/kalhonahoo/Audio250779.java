/*
 * Shows one audio playlist as a list with transport controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies of the tracks.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded, expanded and saved by Audio250779_PlaylistManager. That manager hands its results
 * over through its static current playlist and through broadcasts that PlaylistManagerReceiver
 * catches. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so these calls must stay paired. Shuffle and repeat choices live in a shared
 * preferences file and are copied to both this screen's playlist and the service's playlist. Track
 * details, ringtone setting and sharing start from a per-row context menu and run through managed
 * dialogs, background tasks and permission requests.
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
import com.galrimex.via.vallen.kalhonahoo.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and refreshPlaylistView passes
 * it to PlaylistAdapter as both the row-click listener and the context-menu builder. Most instance
 * fields are declared at the end of the class.
 */
public class Audio250779 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
	private static boolean firstRun = true;
	/**
	 * One helper shared by every instance of this screen; isParentReachable asks it with the
	 * "material" style.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Resource id of the app name, or -1 until onCreate looks it up through AppInfo.getAppNameId.
	 * Both share paths fall back to this name when they have no track text.
	 */
	int packageLabelRes = -1;

	public Audio250779() {
		super();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 means no swatch colour, and the control bar then keeps its background. The
	 * text colour goes to applyThemeColors either way, and a text colour of -1 makes it derive the
	 * colours from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio250779_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared helper, not by this
		// class.
		return Audio250779.activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the control bar is inflated from its stub before any button lookup,
	 * because the play, pause, prev, next, shuffle and repeat buttons live in that layout. Only
	 * then is the list set up, saved state restored and a playlist source chosen. Every lookup is
	 * null-checked, so a layout without some control still works.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio250779_activity_title);
		// With inflated id View.NO_ID the inflated controls keep the id from their own
		// layout. onToolbarSwatchReady finds them under R.id.music_controls.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons switches
		// their visibility on every state change. Other buttons only need their listener.
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Playlist changes only swap adapter content, so the RecyclerView's own size does not
		// depend on them.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Looked up once, since the id does not change while the activity lives.
		if(this.packageLabelRes == -1) {
			this.packageLabelRes = AppInfo.getAppNameId(this);
		}

		// Set when a track-info fetch was running at save time, which onSaveInstanceState records
		// by parcelling trackInfoItem.
		boolean gettingTrackInfo = false;
		// Every key read here must match the one written in onSaveInstanceState, including the
		// "LastBad7Html" spelling. A missing string key gives null and a missing boolean gives
		// false.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Putting the restored status text back right away keeps the title visible before the
			// service reconnects.
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A refresh request does not survive recreation. Only code that sets the flag later can
		// make refreshPlaylistView or the service connection start track 0.
		this.pendingRefresh = false;
		// When the manager is already loading, no second load is started. On a fresh start the
		// expandable flags are recomputed, but restored values are kept otherwise, and the refresh
		// spinner comes back if an expansion is running.
		if(!Audio250779_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250779_track_types, R.array.Audio250779_track_files);
			if(this.playlistExpandable) {
				// Keeping this true keeps the refresh item in the options menu, which lets the
				// user ask for a new expansion.
				this.needRefreshAction = true;
				long maxAge = 0;
				// maxAge stays 0 while a track-info dialog is open or being fetched. Otherwise it
				// is 24 hours.
				if(!this.showingTrackInfo && !gettingTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				// The answer comes back as a broadcast: PLAYLIST_LOADED adopts the saved playlist,
				// while PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
				this.loadPlaylist(maxAge);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays.
				// The id set here is the same one expandPlaylist uses and onPrepareDialog falls
				// back to as the asset folder.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio250779/playlist_731732_495624_250779";
				expander = expander.fromResources(this, R.array.Audio250779_track_files, R.array.Audio250779_track_titles, R.array.Audio250779_track_descriptions, R.array.Audio250779_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleModePreference();
				expander.repeatMode = this.getRepeatModePreference();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				// The playlist exists at once here, so the list is filled without waiting for any
				// broadcast.
				this.refreshPlaylistView();
			}
		}
		else {
			if(savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, R.array.Audio250779_track_types, R.array.Audio250779_track_files);
				this.playlistExpandable = expandable;
				this.needRefreshAction = expandable;
			}

			if(Audio250779_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// The hardware volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The content ad is loaded into its own container in the layout.
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// "window" is the window service name. The rotation is read once and stays -1 if there is
		// no display.
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if(display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * trackInfoItem is only stored when non-null, so onCreate can tell a running fetch from none
	 * at all. The description's scroll position is read from the live dialog only while it is
	 * showing; otherwise no scroll key is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and its MenuItem is stored so
	 * that showRefreshAction can swap in a progress view later. If progress was requested before
	 * this menu existed (startProgressWhenReady), it is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				// Share always sits in the toolbar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// With sharing disabled the item is removed from the menu, not just hidden.
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		}
		else {
			// Clearing the reference makes showRefreshAction and hideRefreshAction skip the view
			// change.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Radio items are checked from the stored preferences each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleModePreference() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatModePreference();
				int checkedId;
				switch(repeatMode) {
					case OFF: {
						checkedId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						checkedId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A running track-info task is cancelled and dropped, and the item and service references are
	 * released so that nothing here keeps using them after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Request 50 comes from the write-settings screen opened by requestWriteSettingsPermission. If
	 * writing is now allowed and a tone request is pending, it resumes through
	 * requestTrackPermission, which then checks storage access; otherwise the pending request is
	 * discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestTrackPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scroll position and playback state are saved on every pause. configRetained is reset here
	 * and set again in onRetainCustomNonConfigurationInstance during a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.configRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back from stopped, the manager's status decides the next step. EXPANDED
		// expands again, and SAVED reloads with a 24-hour maximum age.
		if(this.playlistExpandable) {
			AdManager.refresh();
			// Any other status leaves the current playlist as it is.
			PlaylistStatus status = Audio250779_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress shown while they are fetched. The
	 * inflated view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can
	 * reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Clearing the flag on OK or cancel stops a later save and restore from
						// reopening the dialog.
						Audio250779.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio250779.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the managed dialog. A
				// later showDialog(3) then builds a fresh one, and onPrepareDialog starts a new
				// fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(Audio250779.this.trackInfoTask != null) {
							Audio250779.this.trackInfoTask.cancel(true);
							Audio250779.this.trackInfoTask = null;
							Audio250779.this.trackInfoItem = null;
							Audio250779.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * onPrepareDialog runs every time a managed dialog is shown, including after recreation. For 2
	 * it fills the sections from the trackInfo fields. For 3 it starts a fetch for trackInfoItem,
	 * whose listener ends in showTrackInfoDialog or showTrackInfoError.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, stream info, description) is shown only when
		// its text is non-null and non-empty. Otherwise its heading, divider and text are hidden
		// with GONE.
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// An empty or missing title shows the "no title" string instead of a blank
					// line.
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					}
					else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio250779.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			// Copied into a final local because the listeners run later, after showTrackInfoDialog
			// or showTrackInfoError have cleared the field.
			final AudioItem item = this.trackInfoItem;
			if(item != null) {
				// Only the asset and URL tasks fill in the tags.
				this.trackInfoArtist = "";
				this.trackInfoAlbum = "";
				this.trackInfoYear = "";
				// Live streams query their status page, unless this uri is the one recorded in
				// lastBadHtml. For example, after a failed fetch of a stream, a second request for
				// that same stream opens the dialog at once with empty metadata.
				if(item.type.isLiveStream()) {
					if(this.hasNewLastBadHtml(item.uri)) {
						this.trackInfoItem = item;
						TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
							@Override
							public void onMetadataRetrieved(TrackMetadata metadata) {
								// A page with nothing useful is recorded too, so it is not fetched again.
								if(metadata == TrackMetadata.empty()) {
									Audio250779.this.lastBadHtml = item.uri;
								}
								Audio250779.this.showTrackInfoDialog(item, metadata);
							}

							@Override
							public void onTrackInfoError(String message) {
								// A status page that could not be read is recorded, so it is not fetched again.
								Audio250779.this.lastBadHtml = item.uri;
								Audio250779.this.showTrackInfoError();
							}
						};
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
						// Stored so that cancelling dialog 3 or destroying the activity can cancel
						// it.
						this.trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
					else {
						this.showTrackInfoDialog(item, TrackMetadata.empty());
					}
				}
				else {
					this.trackInfoItem = item;
					TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
						@Override
						public void onResponse(String title, String album, String artist, String year, TrackMetadata metadata) {
							// The tags the asset or URL task read are shown with the title and description.
							Audio250779.this.trackInfoArtist = artist;
							Audio250779.this.trackInfoAlbum = album;
							Audio250779.this.trackInfoYear = year;
							Audio250779.this.showTrackInfoDialog(item, metadata);
						}

						@Override
						public void onTrackInfoError(String message) {
							Audio250779.this.showTrackInfoError();
						}
					};
					// Bundled assets are read through an AssetFileDescriptor, and everything else
					// is fetched by URL.
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String url = item.uri;
							// Before an expandable playlist has loaded (a dialog restored on rotation), the folder is
							// the one the screen builds it with.
							String folder = this.playlist != null ? this.playlist.folder : "Audio250779/playlist_731732_495624_250779";
							// A non-empty folder is joined with a slash, so folder "music" and uri
							// "song.mp3" open "music/song.mp3". A null or empty folder uses the
							// uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						}
						catch(IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if(this.uiHandler != null) {
								this.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio250779.this.showTrackInfoDialog(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
						this.trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else if(this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Audio250779.this.removeDialog(3);
						Audio250779.this.showToast(Audio250779.this.getString(R.string.error_could_not_get_selected_item));
					}
				});
			}
		}
	}

	/**
	 * Returns true when a case handles the item; otherwise the superclass gets it. The shuffle
	 * items set handled to false after changing the mode, so they reach the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The scroll position is saved before the manager rebuilds the playlist.
			// expandPlaylist shows the spinner, and the receiver hides it on PLAYLIST_EXPANDED or
			// on an ERROR_EXPANDING status.
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The repeat items need a playlist; without one they fall through to the superclass.
			case R.id.repeat_mode_all: {
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			}
			// With a prepared service, the text is "listening to" plus the service's title,
			// skipped when the title is the "no track" placeholder, and a web-link item's uri is
			// appended after a space. Otherwise it is built from the local playlist's current
			// item. With neither, the app name is shared.
			case R.id.share: {
				String text = "";
				if(this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null && currentItem.isWebLink()) {
						if(text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				}
				else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.packageLabelRes)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Stopping is sent as an intent to the service's own class, not as a direct method
			// call.
			case R.id.stop: {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Binds AudioService with its START action and player type 0, then AudioCacheService, then
	 * registers three receivers. Each receiver is created only while its field is null, and onStop
	 * nulls the fields after unregistering, so a repeated onStart does not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind between bindService and onServiceConnected.
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!this.cacheServiceBound) {
			// The bound flag holds bindService's result, so a failed bind is attempted again on
			// the next start.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// The service may not be bound yet, in which case the bar is disabled; onServiceConnected
		// calls this again once it is.
		this.updateSeekBar();
	}

	/**
	 * Expandable playlists are saved unless a save is already running. The cache sync is cancelled
	 * before the cache service goes away. The receivers are unregistered and the cached title and
	 * seek-bar views dropped, so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio250779_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// serviceBinding covers a bind whose connection has not yet arrived, so that bind is also
		// released.
		if(this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if(this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			// The reference is cleared here because onServiceDisconnected on the cache connection
			// keeps it.
			this.audioCacheService = null;
		}

		if(this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play hands this screen's playlist to the service and sends the play action with the current
	 * index, or 0 with no playlist. Prev and next go to the service only when it holds this
	 * playlist; otherwise they move the local cursor and redraw the list. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					// The service's error count is reset whenever playback is started from here.
					this.audioService.errorCount = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if(id == R.id.prev) {
				if(this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				if(this.getShuffleModePreference() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatModePreference();
				switch(repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position >= 0) {
			this.playTrackAt(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, and
	 * onContextItemSelected reads both back. The track-info entry is added only for a row with an
	 * item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 carries no row and goes to the superclass, as does any unknown group. Every
	 * handled group returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if(itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch(menuItem.getGroupId()) {
			// Groups 1 to 3 use the same code as their tone type. When system settings are not
			// writable, the user is sent through the write-settings screen first, and the row
			// travels in pendingTrackIndex.
			case 1: {
				if(this.ringtoneMenuEnabled) {
					if(this.canWriteSettings()) {
						this.requestTrackPermission(1, itemId);
						break;
					}

					this.requestWriteSettingsPermission(1, itemId);
				}

				break;
			}
			case 2: {
				if(this.notificationMenuEnabled) {
					if(this.canWriteSettings()) {
						this.requestTrackPermission(2, itemId);
						break;
					}

					this.requestWriteSettingsPermission(2, itemId);
				}

				break;
			}
			case 3: {
				if(this.alarmMenuEnabled) {
					if(this.canWriteSettings()) {
						this.requestTrackPermission(3, itemId);
						break;
					}

					this.requestWriteSettingsPermission(3, itemId);
				}

				break;
			}
			// Shares a single row with the same text builder and app-name fallback as the toolbar
			// share item.
			case 4: {
				if(this.shareMenuEnabled) {
					Intent intent;
					if(this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if(item != null) {
							String text = this.buildNowPlayingText(item);
							String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.packageLabelRes)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if(intent != null) {
						this.startActivity(intent);
					}
				}

				break;
			}
			// Storing the item first matters: showDialog(3) runs onPrepareDialog, which starts the
			// fetch for trackInfoItem.
			case 6: {
				if(this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if(item != null) {
						item.type.isLiveStream();
						this.trackInfoItem = item;
						this.showDialog(3);
					}
				}

				break;
			}
			// Group 11 downloads and then plays, group 12 only downloads. The bound cache service
			// is used when connected; otherwise a DOWNLOAD intent starts it. Live streams and
			// items that are not downloadable are skipped.
			case 11: {
				if(this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(item.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", item.uri);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}

				break;
			}
			case 12: {
				if(this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(item.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", item.uri);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}

				break;
			}
			// Cancelling needs a connected cache service; there is no intent fallback.
			case 13: {
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if(item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}

				break;
			}
			case 14: {
				this.playTrackAt(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrackAt(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop (groups 16 and 17) act only when the row is the current track of the
			// playlist the service holds. Auto-resume is switched off so that the track stays
			// paused or stopped.
			case 16: {
				if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.errorCount = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}

				break;
			}
			case 17: {
				if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.errorCount = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				break;
			}
			// On the service's current track the player seeks to 0 and the cached position is
			// reset. For any other row only the cached position is reset, which needs the cache
			// service. The list is redrawn when either happened.
			case 18: {
				if(this.audioService != null && this.playlist != null) {
					boolean changed;
					if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.errorCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
						}

						changed = true;
					}
					else if(this.audioCacheService != null) {
						this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					else {
						changed = false;
					}

					if(changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			// Deletes through the bound cache service when connected, otherwise through a DELETE
			// intent.
			case 19: {
				if(this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if(item != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
						}
						else {
							Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", item.uri);
							this.startService(intent);
						}
					}
				}

				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			// Request codes 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM. An empty result array means the
			// request was interrupted.
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending pair is cleared whatever the outcome, so a later onActivityResult cannot
		// replay it.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True when the service holds this same playlist, whether or not it is actually playing. Prev,
	 * next, the seek bar and the receiver all use this test.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Returns true; the callers do not use the result.
	 */
	private static boolean isServiceReady() {
		return true;
	}

	/**
	 * Returns false; the callers do not use the result.
	 */
	private static boolean isPlaybackPending() {
		return false;
	}

	/**
	 * Returns true; the caller does not use the result.
	 */
	private static boolean isNowPlayingChanged() {
		return true;
	}

	/**
	 * Returns false, and onServiceConnected passes it to setAutoResume, so auto-resume is switched
	 * off there.
	 */
	private static boolean isProgressStopped() {
		return false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True when the uri is non-null and differs from the last stream whose status page failed or
	 * gave nothing. With lastBadHtml still null, any non-null uri passes.
	 */
	private boolean hasNewLastBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * The manager loads the named JSON file using the given maximum age and answers with one of
	 * the broadcasts PlaylistManagerReceiver handles. onCreate passes 0 while a track-info dialog
	 * is open or being fetched.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.action.LOAD", null, this, Audio250779_PlaylistManager.class);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250779_playlist.json");
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * The manager gets an empty template carrying the playlist id, stored modes and owning class
	 * through its static setter before the service starts. It builds the tracks from the resource
	 * arrays and saves the result afterwards. The spinner stays up until PLAYLIST_EXPANDED or an
	 * expansion error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio250779_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio250779/playlist_731732_495624_250779";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleModePreference();
		expander.repeatMode = this.getRepeatModePreference();
		expander.ownerClassName = this.getClass().getName();
		Audio250779_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250779_track_files);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250779_track_titles);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250779_track_descriptions);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250779_track_types);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250779_playlist.json");
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist, and the list scrolls
	 * to the "listIndex" that savePlaybackState stored. With a refresh pending and a bound
	 * service, track 0 starts when the service is stopped, or paused on another playlist. For
	 * example, paused on this same playlist, nothing starts.
	 */
	private void refreshPlaylistView() {
		if(this.recyclerView != null) {
			if(this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio250779));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
				boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
					this.playTrackAt(0);
				}

				this.pendingRefresh = false;
			}
		}
	}

	/**
	 * The index is set on the local playlist, but the item is read through the adapter, so a
	 * missing adapter or service means nothing plays. Clearing trackTitleView makes updateSeekBar
	 * fetch the title again. If the service is not bound, the same play intent is used to bind it.
	 */
	private void playTrackAt(int position) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TRACK_INDEX", position);
			this.startService(intent);
			this.trackTitleView = null;
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * Playlist.syncState() runs first. If the service's playlist does not match this screen's, the
	 * service keeps its playlist unless the new one is the same playlist. The current index is
	 * kept when it still points at the playing item; otherwise the playing item is searched by
	 * item, then by uri. Service index 3 holding a different item, found at 5 in the new list,
	 * makes 5 current. The player state is copied, then the service takes the new playlist.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if(current != null) {
				Playlist.syncState();
				if(!current.matches(this.playlist)) {
					if(!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.errorCount = 0;
		}
	}

	/**
	 * Saves the first fully visible row (NO_POSITION becomes 0) and, when a playlist exists,
	 * its player state and current track.
	 */
	private void savePlaybackState() {
		// Runs on every pause and on refresh. The values are written with a synchronous commit.
		if(this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The pending pair is stored first, because the rationale dialog and
	 * onRequestPermissionsResult finish later and must know which row and tone type to use. With
	 * storage already granted the tone is set at once and the pair cleared.
	 */
	private void requestTrackPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Storage access is needed because the tone is written to external storage before it is
		// set.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch(which) {
							// Any other button drops the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio250779.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio250779.this.pendingRequestCode);
								break;
							}
							default: {
								Audio250779.this.pendingRequestCode = -1;
								Audio250779.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio250779.this.pendingRequestCode = -1;
						Audio250779.this.pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}

			return;
		}

		// With storage already granted the tone is set right away, using the same type mapping.
		switch(requestCode) {
			case 1: {
				this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Opens the system screen that lets this package write settings, with request 50.
	 * onActivityResult checks the result and resumes the pending request. A negative answer or a
	 * cancel discards it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galrimex.via.vallen.kalhonahoo"));
						Audio250779.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio250779.this.pendingRequestCode = -1;
						Audio250779.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Audio250779.this.pendingRequestCode = -1;
				Audio250779.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M no separate grant is needed, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		// A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item's icon for the progress layout.
	 */
	private void showRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else {
			// The menu is not created yet; show the progress once it is.
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Restoring a null action view brings the icon back. The deferred request is dropped even when
	 * there is no menu item.
	 */
	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Setting a tone requires mounted external storage and a valid index. Live streams are
	 * refused, and TYPE_RINGTONE is refused on devices without telephony.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item, the playlist's folder and the tone type,
						// and it reports back through the broadcasts SetRingtoneReceiver is
						// registered for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.galrimex.via.vallen.kalhonahoo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = this.getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = this.getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return name;
	}

	/**
	 * Repeat and shuffle share one preferences file, written by setRepeatMode and setShuffleMode,
	 * with keys "REPEAT_MODE" and "PLAYLIST_MODE". A missing key gives OFF; a stored name that is
	 * not a mode makes valueOf throw. The playlist and service fallbacks are used only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatModePreference() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null) {
			if(this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if(this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatModePreference, under key "PLAYLIST_MODE", with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleModePreference() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(shuffleMode == null) {
			if(this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if(this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The task and item are cleared at once, since the fetch is finished. The dialog change is
	 * posted to the UI thread because the listener may call from elsewhere. Resetting the scroll
	 * to 0 before showDialog(2) makes a new dialog open at the top; onPrepareDialog then fills it.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if(this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio250779.this.removeDialog(3);
					Audio250779.this.setTrackInfo(item, metadata);
					Audio250779.this.trackInfoScrollY = 0;
					Audio250779.this.showingTrackInfo = true;
					Audio250779.this.showDialog(2);
					Audio250779.this.hasNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A failed lookup removes the progress dialog and reports the failure with a long toast.
	 */
	private void showTrackInfoError() {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		// Removing dialog 3 rather than dismissing it means the next request builds a fresh
		// progress dialog.
		this.removeDialog(3);
		Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * With real metadata, the title becomes the item title, a blank line and the song title, and
	 * the stream section lists status, listeners, peak, maximum and bitrate on separate lines. For
	 * example, "Radio" with song "Tune" gives "Radio", an empty line, then "Tune". Without
	 * metadata the stream text is empty, which hides that section.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		if(metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}

			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		this.trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by checking for
		// BUTTON_POSITIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Called when playback pauses, so the current time starts blinking.
	private void startBlinking() {
		if(this.blinkHandler != null) {
			this.blinkHandler.start();
		}
	}

	// Called when playback plays, prepares or stops, so the time stops blinking and stays visible.
	private void stopBlinking() {
		if(this.blinkHandler != null && this.currentTimeView != null) {
			this.blinkHandler.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called on the Stopped state so that the bar and current time go back to the start.
	 */
	private void resetProgressDisplay() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playback runs on this screen's
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isCurrentPlaylistPlaying();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, because it is saved with the instance
	 * state and compared against the "no track" text in AudioServiceReceiver.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Needs a connected cache service and a non-empty url, and checks that the file exists at the
	 * cache's path for that url.
	 */
	private boolean isCachedOnDisk(String url) {
		return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// mark again.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The bar is looked up on every call, since onStop drops it, and it is enabled only while the
	 * service holds this playlist. Once prepared, the maximum is the duration and the position and
	 * times are filled in, with -1 read as unknown and shown as "0:00". While playing,
	 * progressUpdater is scheduled after one second and keeps rescheduling itself.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if(this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if(duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}

					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only changes made by the user seek, and only when the service holds this
						// playlist. Broadcast updates call setProgress, which is not from the
						// user.
						if(fromUser && Audio250779.this.audioService != null) {
							if(Audio250779.this.isCurrentPlaylistPlaying()) {
								Audio250779.this.audioService.seekTo(progress);
							}

							Audio250779.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE service
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.action.SAVE", null, this, Audio250779_PlaylistManager.class);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.FILENAME", "Audio250779_playlist.json");
		Audio250779_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(repeatMode) {
				case OFF: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * SHUFFLE only recolours the button and keeps whatever icon it has.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode goes to the service, the local playlist, the icon and the preferences, in that
	 * order. The menu items pass a null message, so only the button click shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences preferences = this.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the local playlist. The service's playlist is shuffled again
	 * only when hasSameOrder says it differs from the local one, or when there is no local
	 * playlist. SEQUENTIAL only changes the mode field and does not reorder either list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist servicePlaylist = null;
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = this.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * One Toast is created and reused, and each message replaces its text.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Builds the "listening to" text, or "" when there is nothing to name. For example, title "Song" with album "A", artist "B" and
	 * year "1999" gives "Song (A, B, 1999)". A stream URL is appended after a space. With no title
	 * the URL is used instead, or "" when there is none.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if(item != null) {
			text = item.title;
			if(text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					String details = text + " (";
					if(hasAlbum) {
						details = details + album;
						if(hasArtist) {
							details = details + ", " + artist;
						}

						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasArtist) {
						details = details + artist;
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if(item.isWebLink()) {
					if(text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			}
			else {
				String url = item.uri;
				if(url != null && url.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}

		// The text is wrapped in the "listening to" string only when something was found.
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
	}

	/**
	 * The active colour comes from the given colour, or with -1 from the toolbar theme's text
	 * colour. The inactive colour is the theme's secondary text colour, falling back to the active
	 * colour. Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon recolour
	 * them later by mode.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				this.activeColor = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, theme));
			}
		}
		else {
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			this.inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveTheme(this, toolbarTheme), this.activeColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView)this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView)this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts. Both branches
	 * are empty, so neither outcome changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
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

	/**
	 * Handles the manager's answers. A loaded or expanded playlist replaces the local one with the
	 * stored modes, is merged into the service, redrawn and has its icons updated. A loaded
	 * playlist is also saved back. NOT_LOADED starts an expansion, and an expansion ends by hiding
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistMatches = true;

				// Computed before the playlist is replaced. There is no match without a service,
				// or when the service holds a different playlist. A service whose playlist is null
				// counts as a match.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
					playlistMatches = false;

				Playlist.RepeatMode repeatMode = getRepeatModePreference();
				Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

				Playlist newPlaylist = Audio250779_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					refreshPlaylistView();
					applyPlaybackModes();
					savePlaylist();

					if (playlistMatches)
					{
						// Reached only when the service exists, because a missing service makes
						// playlistMatches false.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					isServiceReady();
					updateSeekBar();
					isPlaybackPending();

					// Playback that is already paused on this playlist starts the time blinking,
					// as the Paused state broadcast would.
					if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
					    (audioService.getState() == PlaybackState.Paused))
						startBlinking();

					isProgressStopped();
				}
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatches = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
					playlistMatches = false;

				Playlist.RepeatMode repeatMode = getRepeatModePreference();
				Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

				Playlist newPlaylist = Audio250779_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					refreshPlaylistView();
					applyPlaybackModes();

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					isProgressStopped();
				}

				hideRefreshAction();
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galrimex.via.vallen.kalhonahoo.Audio250779.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must hold a PlaylistStatus name, since valueOf throws
					// otherwise. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			isProgressStopped();
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist. State changes
	 * update the seek bar, the buttons, the blinking and the title, then redraw the list so that
	 * rows can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying())
			{
				if ("com.galrimex.via.vallen.kalhonahoo.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.STATE");
					intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlaybackState name; a missing or unknown value
					// makes valueOf throw.
					switch (PlaybackState.valueOf(state))
					{
						case Playing:

							isServiceReady();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:

							updatePlayPauseButtons(false);
							startBlinking();
							break;

						case Stopped:

							resetProgressDisplay();
							updatePlayPauseButtons(false);
							stopBlinking();

							// The title is cleared unless it is null or already shows "no track".
							// For example, "Song A" becomes empty when playback stops.
							if ((statusText == null) ||
							    (statusText.equals(getString(R.string.no_track))))
								;
							else
								setTrackTitle("");
							break;

						// The service's title is shown at once, and the pause button appears
						// before audio starts.
						case Preparing:

							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						default:

							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra counts as 0.
						int pos = intent.getIntExtra("com.galrimex.via.vallen.kalhonahoo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						isPlaybackPending();
					}
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = null;

					isNowPlayingChanged();

					text = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the "no track" string. While the service is stopped,
					// a new title is blanked unless the current title is that string. For example,
					// a stopped service with status "Song A" receiving "Song B" shows an empty
					// title.
					if ((text == null) ||
					    (text.length() == 0))
						text = getString(R.string.no_track);
					else if ((audioService != null) &&
					         (audioService.getState() == PlaybackState.Stopped) &&
					         (statusText != null))
					{
						if (statusText.equals(getString(R.string.no_track)))
							;
						else
							text = "";
					}

					setTrackTitle(text);
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.galrimex.via.vallen.kalhonahoo.broadcast.ERROR".equals(action))
				{
					// A broadcast error message replaces the track title.
					String errorMessage = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs in the background after the cache service connects and reconciles cache entries with
	 * the files on disk and with playback, then reports whether any entry changed. activity must
	 * be set before execute, because every step reads through it. onPostExecute redraws the list
	 * only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio250779 activity;

		@Override protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			if ((activity.playlist != null) &&
			    (activity.audioCacheService != null))
			{
				boolean checkCache = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Remains the empty item unless the service holds this playlist, so
					// current-track checks do not pick a row from another playlist.
					AudioItem currentItem = AudioItem.empty();

					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playlistMatches)
						currentItem = activity.audioService.getCurrentItem();

					int count = activity.playlist.size();
					// The loop checks isCancelled so that cancelling the task in onStop ends it
					// between items.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean isCurrentTrack = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A downloaded flag is dropped when caching is off, or when the
								// file is no longer on disk.
								if (cacheItem.downloaded)
								{
									if (checkCache)
									{
										if (!activity.isCachedOnDisk(uri))
										{
											activity.audioCacheService.setDownloaded(uri, false);
											changed = true;
										}
									}
									else
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries are downloaded, without autoplay, when auto
								// download is on and the item is downloadable and not a live
								// stream.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											activity.audioCacheService.download(item.uri, false, false);
										}
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
								         (cacheState == CacheItem.CacheState.STREAMING))
								{
									// An entry still marked PLAYING or STREAMING becomes STOPPED
									// unless it is the current track of the service's playlist.
									if ((!playlistMatches) ||
									    (!isCurrentTrack))
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (playlistMatches && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (checkCache)
									{
										if (!activity.isCachedOnDisk(uri))
										{
											activity.audioCacheService.setDownloaded(uri, false);
											changed = true;
										}
									}
									else
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The result is boxed because the task uses raw Object parameters; onPostExecute casts
			// it back.
			return new Boolean(changed);
		}

		@Override protected final void onPostExecute(Object obj)
		{
			Boolean changed = (Boolean) obj;
			if (!isCancelled())
			{
				if ((changed) &&
				    (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final void onCancelled()
		{
		}
	}

	/**
	 * Icons follow the stored preferences rather than the playlist's fields.
	 */
	private void applyPlaybackModes()
	{
		updateShuffleIcon(getShuffleModePreference());
		updateRepeatIcon(getRepeatModePreference());
	}

	/**
	 * After the binder is cast, this screen and the service settle which playlist they share. A
	 * service with an empty or null playlist takes this screen's playlist. A service holding
	 * another non-empty playlist is left alone. serviceBinding stays set until onStop resets it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get
			// AudioService instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			isPlaybackPending();

			// Paused playback starts the time blinking right away, without waiting for a state
			// broadcast.
			if (audioService.getState() == PlaybackState.Paused)
				startBlinking();

			if ((playlist != null) &&
			    (audioService != null))
			{
				Playlist curPlaylist = audioService.getPlaylist();

				if ((curPlaylist != null) &&
				    (curPlaylist.size() != 0))
				{
					// Adopting the service's instance keeps both sides on one object, so later
					// matches checks in mergePlaylist succeed.
					if (playlist.isSamePlaylist(curPlaylist))
					{
						playlist = curPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(isProgressStopped());
						isProgressStopped();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(curPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(isProgressStopped());
				}

				isProgressStopped();

				// A pending refresh starts the first track once the service is available.
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			applyPlaybackModes();
		}

		@Override public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get
			// AudioCacheService instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// The cache state file is queued for loading before the sync task starts. The task is
			// stored so that onStop can cancel it.
			audioCacheService.queueLoad("Audio250779_cache.dat");
			isProgressStopped();
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio250779.this;
			cacheSyncTask.execute();
		}

		@Override public final void onServiceDisconnected(ComponentName className)
		{
			// The cache service reference stays until onStop clears it.
			cacheServiceBound = false;
			cacheConnection = null;
			isProgressStopped();
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkController blinkHandler = new BlinkController(new Runnable()
	{
		// Each tick flips the current time between visible and invisible. Starting with blinkOn
		// false, the first tick hides it and the next one shows it. Nothing happens until
		// setCurrentTimeText has found the view.
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service's position once per second while it reports playing and stops
		// rescheduling otherwise. An unknown position (-1) shows "0:00".
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					isPlaybackPending();
				}
			}
		}
	};

	/**
	 * Colour from onToolbarSwatchReady, used as the control bar's background.
	 */
	private int toolbarColor;

	/**
	 * True while track-info dialog 2 is showing. It is saved and restored, and cleared by OK or
	 * cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, restored after layout and reset to 0 for each new
	 * dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is set before showDialog(3) and cleared when
	 * the fetch ends or is cancelled, and it is parcelled on save so that the fetch restarts after
	 * recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * Uri of the last stream whose status page failed or gave nothing. It is written from the
	 * fetch listeners.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when progress is requested before the options menu exists. onCreateOptionsMenu then
	 * shows it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Null when the refresh item has been removed or the menu is not created yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means no tone request is pending. The pair is set when a permission flow starts and
	 * cleared when it ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private CacheConnection cacheConnection;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Starting colours, replaced by applyThemeColors in onCreate.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks. serviceBinding is set when a bind is
	 * requested and cleared only in onStop, and onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBinding = false;

	/**
	 * Last text passed to setTrackTitle, kept across recreation.
	 */
	private String statusText;

	/**
	 * Each context-menu action is offered only when its flag is set; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Which visibility the next blink tick applies.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler uiHandler = new Handler();
	private Toast toast = null;

	/**
	 * This screen's playlist. After onServiceConnected adopts the service's copy, both sides hold
	 * the same object.
	 */
	private Playlist playlist;

	/**
	 * When set, the next refreshPlaylistView or service connection starts track 0. onCreate clears
	 * it.
	 */
	private boolean pendingRefresh;

	/**
	 * Looked up again by updateSeekBar and resetProgressDisplay after onStop clears it.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private boolean configRetained;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
}
