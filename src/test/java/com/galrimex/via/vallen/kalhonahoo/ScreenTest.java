/*
 * Drives each listed screen activity under Robolectric and checks it through what the user sees:
 * toolbar, rows, control visibility, toasts, dialogs and started intents. open() builds the
 * activity by class name and settles the main looper and started services. It then reads the
 * screen's resource arrays through res(), which puts the screen name in front of each resource
 * name. Tests act through click, choose, chooseForRow and touch, which all settle afterwards.
 * Simulated time moves only by idling the main looper; await() is the one place where wall time
 * passes, for background work. ManagedDialogs sends managed-dialog calls to the framework's own
 * code, so those dialogs survive a recreate.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A screen's jobs, run on every screen through the screen as Android starts it: the real
 * views, the toolbar's options menu, the context menu a row builds, dialogs, toasts and the
 * services that HostHelper runs, with the stub media server up. A screen joins by its class name
 * in screens(); the rest comes from what every screen shares: its <Screen>_activity_title and
 * <Screen>_track_* resources with the four sample entries (asset, remote file, live stream,
 * feed), its assets under <Screen>/playlist_731732_495624_<number>, and the common ids and strings.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// A screen tall enough for all the rows.
@Config(qualifiers = "h800dp", shadows = ScreenTest.ManagedDialogs.class)
public class ScreenTest {

	/**
	 * Each name is at once the simple class name of an activity in this package and the prefix of
	 * its resources. The runner makes one test instance per entry and labels the run with it.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio250777" }, { "Audio250779" }, { "Audio250780" }, { "Audio250781" }, { "Audio250782" }, { "Audio250784" }, { "Audio250787" }, { "Audio250790" }, { "Audio250793" } });
	}

	private final String screen;
	/**
	 * Kept so that tests can drive lifecycle steps such as recreate, pause, stop and restart on
	 * the same activity.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Read once in open() and not reread after recreate(); the same screen keeps the same
	 * resources.
	 */
	private String[] files;
	private String[] titles;
	private String[] descriptions;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void open() throws Exception {
		// The stub server is up before the activity is built, because the screen already expands
		// its playlist, feed included, while opening.
		MediaServer.start();
		// Installed before the activity exists, so that the services the screen starts while
		// opening can be run by settle().
		HostHelper.install();
		// The class is found by joining this test's package name and the screen name, so every
		// screen class must sit in this package.
		controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class)).setup();
		activity = controller.get();
		// Runs the services started during setup() and the posts they leave, so all rows are in
		// place before any test reads them.
		settle();
		files = activity.getResources().getStringArray(res("array", "_track_files"));
		titles = activity.getResources().getStringArray(res("array", "_track_titles"));
		descriptions = activity.getResources().getStringArray(res("array", "_track_descriptions"));
	}

	@Test
	public void opensWithTheExpandedPlaylist() {
		assertEquals(activity.getString(res("string", "_activity_title")),
				((Toolbar) view(R.id.toolbar)).getTitle().toString());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Four resource entries become five rows: the feed entry is replaced by the stub feed's
		// two episodes.
		assertEquals(expandedRows(), rowTitles());
	}

	@Test
	public void playsATappedRow() {
		row(0).performClick();
		settle();
		assertEquals(titles[0], text(R.id.track_title));
		// The total-time label must equal the service's duration as formatted by TimeFormatter.
		assertEquals(TimeFormatter.format(HostHelper.audioService().getDuration()), text(R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		// The tracks are shorter than the controls' one-second update, which is awaited while paused.
		later(300);
		// Pausing freezes the position. The second later() then lets the one-second update write
		// that fixed value to the seek bar and label, so both can equal getPosition().
		click(R.id.pause);
		later(1000);
		int position = HostHelper.audioService().getPosition();
		assertTrue(position > 0);
		assertEquals(position, ((SeekBar) view(R.id.seekbar)).getProgress());
		assertEquals(TimeFormatter.format(position), text(R.id.time_current));
	}

	@Test
	public void pausesBlinkingAndResumes() {
		row(0).performClick();
		settle();
		click(R.id.pause);
		assertTrue(HostHelper.audioService().isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// While paused, the current-time label blinks on 500 ms phases: hidden after the first,
		// shown after the second, hidden again after the third.
		later(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		later(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		later(500);
		// Resumed in the hidden phase, the label shows again.
		click(R.id.play);
		assertTrue(HostHelper.audioService().isPlaying());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
	}

	@Test
	public void movesToTheNextAndPreviousTrack() {
		row(0).performClick();
		settle();
		// click() already settles, so the title changes without further waiting.
		click(R.id.next);
		assertEquals(titles[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles[0], text(R.id.track_title));
	}

	@Test
	public void seeksWhereTheSeekBarIsDragged() {
		row(0).performClick();
		settle();
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// Press and release at the seek bar's horizontal middle; the looper must run before the
		// seek reaches the service.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seekBar.getProgress() > 0);
		// The service may have played on past the seek target by now, so its position is checked
		// with >= rather than equality.
		assertTrue(HostHelper.audioService().getPosition() >= seekBar.getProgress());
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shufflesFromTheMenuAndTheIndicator() {
		ImageView indicator = (ImageView) view(R.id.indicator_shuffle);
		// choose walks the shuffle_mode sub-menu to its on item. The mode is then checked in three
		// places: the service, the PLAYLIST_MODE preference and the indicator's tint.
		choose(R.id.shuffle_mode, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, HostHelper.audioService().getShuffleMode());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(activeTint(), indicator.getColorFilter());
		// Tapping the indicator toggles back to SEQUENTIAL, shows the shuffle-off toast and drops
		// the active tint.
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, HostHelper.audioService().getShuffleMode());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		assertNotEquals(activeTint(), indicator.getColorFilter());
	}

	@Test
	public void repeatsFromTheMenuAndTheIndicator() {
		// After the menu sets ONE_TRACK, each indicator tap cycles ALL_TRACKS, OFF, ONE_TRACK with
		// a toast for the new mode. OFF keeps the plain repeat icon but loses the active tint.
		choose(R.id.repeat_mode, R.id.repeat_mode_single);
		assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp, true);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertRepeat(Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp, true);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertRepeat(Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp, false);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp, true);
	}

	@Test
	public void stopsFromTheMenu() {
		row(0).performClick();
		settle();
		// After stop, play shows again and the current time is reset to 0:00.
		choose(R.id.stop);
		assertTrue(HostHelper.audioService().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void sharesTheTrackFromTheMenuAndARow() {
		row(1).performClick();
		settle();
		// The menu's share puts the file after the formatted string. The row's share passes title
		// and file together as the single argument to listening_to, so the two texts differ in
		// where the file lands.
		choose(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, titles[1]) + " " + files[1], sharedText());
		chooseForRow(1, R.string.audio_context_menu_share);
		assertEquals(activity.getString(R.string.listening_to, titles[1] + " " + files[1]), sharedText());
	}

	@Test
	public void showsTheTrackInfoAndTagsOfAnAsset() throws Exception {
		// For an asset, a ProgressDialog shows first while the info loads; the info dialog is then
		// filled from the resource arrays and from the asset's tags.
		chooseForRow(0, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = awaitInfoDialog();
		assertEquals(titles[0], text(info, R.id.title_text));
		assertEquals(descriptions[0], text(info, R.id.description_text));
		// The expected tags are read independently with MediaMetadataRetriever, so the sample
		// asset must carry at least an artist.
		String[] tags = assetTags(0);
		assertNotNull("the asset has tags", tags[0]);
		assertEquals(tags[0], text(info, R.id.artist_text));
		assertEquals(tags[1], text(info, R.id.album_text));
		assertEquals(tags[2], text(info, R.id.year_text));
	}

	@Test
	public void showsTheStatusOfALiveStream() {
		chooseForRow(2, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfoDialog();
		// 7.html: 3 listeners, online, peak 10, maximum 100, 5 unique, 128 kbps, "Stub Song Title".
		assertTrue(text(info, R.id.title_text).endsWith("Stub Song Title"));
		String status = text(info, R.id.shoutcast_text);
		// Each expected line is built from the same string resources with the stub's numbers; only
		// containment is checked, not the order of lines.
		for (String line : new String[] { activity.getString(R.string.metadata_status_online),
				activity.getString(R.string.metadata_current_listeners, 3, 5),
				activity.getString(R.string.metadata_peak_listeners, 10),
				activity.getString(R.string.metadata_max_listeners, 100),
				activity.getString(R.string.metadata_bitrate, 128) }) {
			assertTrue(status, status.contains(line));
		}
	}

	@Test
	public void aStreamWhoseStatusFailsIsNotFetchedAgain() {
		// start().stop() leaves the stub down so that the status fetch fails. The finally starts
		// it again, so the second request and later tests can reach it.
		MediaServer.start().stop();
		try {
			chooseForRow(2, R.string.audio_context_menu_track_info);
			Dialog waiting = ShadowDialog.getLatestDialog();
			// The failure arrives from a background task, so wall time is awaited for the toast,
			// and the progress dialog must be closed by then.
			await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(waiting.isShowing());
		} finally {
			MediaServer.start();
		}
		// With the server back, the stream's info still opens without status: the title stays the
		// resource title and the status view is GONE. The failure was kept rather than the fetch
		// retried.
		chooseForRow(2, R.string.audio_context_menu_track_info);
		settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(titles[2], text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmAfterThePermissions() {
		ShadowActivity host = shadowOf(activity);
		// A device with its storage mounted and the app as installed, before the user allowed anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_ERRORED stands for the modify-system-settings switch being off.
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		chooseForRow(0, R.string.audio_context_menu_ringtone);
		// The user agrees, allows the app to modify system settings, and grants the storage permission.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The screen opens the write-settings page for a result. The test turns the switch on
		// before returning RESULT_OK, as the user would.
		Intent settings = host.getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		host.receiveResult(settings, Activity.RESULT_OK, null);
		// Next the screen asks for the storage permission. The grant is made in the shadow
		// application and delivered by calling onRequestPermissionsResult directly.
		ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		// No dialog is clicked for notification and alarm: the permissions granted above already
		// cover them.
		chooseForRow(0, R.string.audio_context_menu_notification_sound);
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		chooseForRow(0, R.string.audio_context_menu_alarm_sound);
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

		// A live stream row is refused with a toast that names the kind of sound.
		chooseForRow(2, R.string.audio_context_menu_ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshesWithASpinner() {
		// performIdentifierAction returns true when the item was handled; while the refresh runs,
		// the item carries an action view as its spinner.
		MenuItem refresh = menu().findItem(R.id.refresh);
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
		assertNotNull(MenuItemCompat.getActionView(refresh));
		// The EXPAND service has been started but not yet run. settle() runs it, after which the
		// spinner is gone and the rows are rebuilt.
		assertTrue(shadowOf(activity.getApplication()).peekNextStartedService().getAction().endsWith(".action.EXPAND"));
		settle();
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(expandedRows(), rowTitles());
	}

	@Test
	public void keepsModesListAndTrackInfoOnRotation() {
		// Shuffle on through the indicator, repeat ALL through the menu, and an open info dialog;
		// all three must survive recreate().
		click(R.id.indicator_shuffle);
		choose(R.id.repeat_mode, R.id.repeat_mode_all);
		chooseForRow(0, R.string.audio_context_menu_track_info);
		Dialog before = awaitInfoDialog();
		// recreate() gives a new Activity instance, so the field is replaced. The dialog shown
		// afterwards must be a new object that is showing, which the ManagedDialogs shadow makes
		// possible.
		controller.recreate();
		activity = controller.get();
		settle();
		assertEquals(expandedRows(), rowTitles());
		assertEquals(activeTint(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		assertRepeat(Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp, true);
		Dialog info = ShadowDialog.getLatestDialog();
		assertNotSame(before, info);
		assertTrue(info.isShowing());
		assertEquals(titles[0], text(info, R.id.title_text));
	}

	@Test
	public void keepsLoadingTheTrackInfoOnRotation() {
		// Recreates while the info is still loading; the new activity must still end up showing
		// the info dialog.
		chooseForRow(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		activity = controller.get();
		assertEquals(titles[0], text(awaitInfoDialog(), R.id.title_text));
	}

	@Test
	public void releasesTheServiceOnStopBeforeItConnects() {
		// Stops before any settle lets the service connect, then restarts and stops again; no
		// bound connection may be left afterwards.
		controller.pause().stop();
		controller.restart().stop();
		assertEquals(new ArrayList<>(), shadowOf(activity.getApplication()).getBoundServiceConnections());
	}

	// The host and the user.

	/** Runs what the screen started and lets the main thread and the next frame run. */
	private void settle() {
		// Services run before the idle so that their work is posted, and again after it for any
		// service those posts started.
		HostHelper.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		HostHelper.runStartedServices();
	}

	private void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Waits for what a background task delivers to the main thread. */
	private void await(BooleanSupplier done) {
		// Ten seconds of wall time, since background threads run outside the paused looper. Each
		// pass sleeps 10 ms and settles, so results posted to the main thread get handled.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			settle();
		}
	}

	private Dialog awaitInfoDialog() {
		// Requires a title_text view, which excludes the ProgressDialog that shows while the info
		// loads.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private void click(int id) {
		// performClick returns false when the view has no click listener, so a control without one
		// fails here.
		assertTrue(view(id).performClick());
		settle();
	}

	private void touch(View view, int action, float x) {
		// One-pointer event at x and half the view's height, with down time and event time equal.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x,
				view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private Menu menu() {
		return ((Toolbar) view(R.id.toolbar)).getMenu();
	}

	/** Picks an options item, through its sub-menus. */
	private void choose(int... path) {
		Menu menu = menu();
		for (int i = 0; i < path.length - 1; i++) {
			// Every id but the last must name an item with a sub-menu; an unknown id makes
			// findItem return null.
			menu = menu.findItem(path[i]).getSubMenu();
		}
		menu.performIdentifierAction(path[path.length - 1], 0);
		settle();
	}

	/** Long-presses the row and picks the item of the context menu that the screen builds for it. */
	private void chooseForRow(int position, int titleId) {
		// The screen's context menu is an AlertDialog whose adapter items are MenuItems. The entry
		// is matched by its title string, not by an id.
		assertTrue(row(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(activity.getString(titleId))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + activity.getString(titleId) + " for row " + position);
	}

	/** The user's switch for "modify system settings". */
	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this process's uid and the app's package in the
		// shadow AppOpsManager.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	// What the screen shows.

	private int res(String type, String suffix) {
		// For example, screen Audio250777 with suffix _track_files resolves by name to
		// R.array.Audio250777_track_files; a missing name gives 0.
		return activity.getResources().getIdentifier(screen + suffix, type, activity.getPackageName());
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		// Only rows already laid out have a view holder; the h800dp qualifier keeps all five rows
		// laid out.
		return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The asset, the remote file and the live stream, then the stub feed's two episodes. */
	private List<String> expandedRows() {
		return Arrays.asList(titles[0], titles[1], titles[2], "Episode 1", "Episode 2");
	}

	private List<String> rowTitles() {
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** The tint of the play button, which is the controls' active colour. */
	private Object activeTint() {
		return ((ImageView) view(R.id.play)).getColorFilter();
	}

	private void assertRepeat(Playlist.RepeatMode mode, int drawable, boolean active) {
		ImageView indicator = (ImageView) view(R.id.indicator_repeat);
		assertEquals(mode, HostHelper.audioService().getRepeatMode());
		assertEquals(mode.name(), modes().getString("REPEAT_MODE", null));
		// getCreatedFromResId tells which drawable resource the indicator's image was loaded from.
		assertEquals(drawable, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		// The indicator counts as active exactly when its colour filter equals the play button's.
		assertEquals(active, activeTint().equals(indicator.getColorFilter()));
	}

	/** Every screen keeps its modes in this one preference file. */
	private android.content.SharedPreferences modes() {
		return activity.getSharedPreferences("com.galrimex.via.vallen.kalhonahoo.AudioActivity", 0);
	}

	private String sharedText() {
		// Consumes the next started activity, so two shares in one test read their intents in
		// order.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The artist, album and year that the platform's decoder reads from the row's asset. */
	private String[] assetTags(int position) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Strips Audio from the screen name: Audio250777 gives the folder
		// Audio250777/playlist_731732_495624_250777.
		String folder = screen + "/playlist_731732_495624_" + screen.substring("Audio".length());
		AssetFileDescriptor fd = activity.getAssets().openFd(folder + "/" + files[position]);
		// The descriptor points into the package file, so the offset and length select the asset
		// within it.
		retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	/**
	 * Android's own managed dialogs, which the screens use: Robolectric's stand-in prepares a dialog
	 * only when it creates it, does not dismiss it on removeDialog and loses it on a recreate.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Runs Activity's own showDialog instead of the shadow's, so the framework creates,
			// prepares and tracks the dialog.
			return reflector(ActivityDialogs.class, real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(ActivityDialogs.class, real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(ActivityDialogs.class, real).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
