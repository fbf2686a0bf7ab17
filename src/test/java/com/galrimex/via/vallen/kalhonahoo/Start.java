/*
 * Resolves the requested screen to its launcher intent, builds that activity through Robolectric's
 * setup, runs the services it started and advances the main looper. It then reads the toolbar
 * title, the laid-out playlist rows and the now-playing fields into one printed block. The server
 * and HostHelper come first, and every view is read last, after the services and the looper have
 * run.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command: starts the screen named by -Dscreen as Android does from its
 * launcher entry, inside Robolectric, with the stub media server up and HostHelper doing the host's
 * part, lets the playlist load and prints what the screen shows. Its name keeps it out of the
 * normal test run; run it with  mvn -q test -Dtest=Start -Dscreen=Audio250777
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Start {

	@Test
	public void start() throws Exception {
		// Must be a simple activity class name from the app's package, since launcherIntent
		// matches package, dot, name.
		String screen = System.getProperty("screen", "Audio250777");
		MediaServer.start();
		HostHelper.install();
		Intent intent = launcherIntent(screen);
		// An unknown screen has already failed in launcherIntent; setup() takes the activity
		// through create, start and resume so that its views exist.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		HostHelper.runStartedServices();
		// Moves Robolectric's clock 100 ms ahead and runs the main-thread tasks that are due by
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		View window = activity.getWindow().getDecorView();
		StringBuilder out = new StringBuilder();
		out.append(screen).append(": ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out in the 800dp-high window are children, so a long
		// playlist prints just its visible part, numbered from 1.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append("  ").append(list.getChildAdapterPosition(row) + 1).append(". ").append(text(row, R.id.row_title))
					.append(" - ").append(text(row, R.id.row_description)).append('\n');
		}
		out.append("  now playing: ").append(text(window, R.id.track_title)).append("  ").append(text(window, R.id.time_current))
				.append(" / ").append(text(window, R.id.time_total)).append('\n');
		System.out.print(out);
	}

	/** The launcher intent of the screen, resolved from the manifest's MAIN/LAUNCHER entries. */
	private static Intent launcherIntent(String screen) {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			ActivityInfo activity = info.activityInfo;
			if (activity.name.equals(app.getPackageName() + "." + screen)) {
				return new Intent(main).setClassName(activity.packageName, activity.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
		}
		throw new IllegalArgumentException("No launcher entry for the screen " + screen);
	}

	private static CharSequence text(View parent, int id) {
		// A missing id gives a NullPointerException, and a view that is not a TextView gives a
		// ClassCastException.
		return ((TextView) parent.findViewById(id)).getText();
	}
}
