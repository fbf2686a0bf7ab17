/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView, installs the
 * layout's toolbar as the action bar, and turns on the Up arrow when isParentReachable says so.
 * onPostCreate then calls the swatch hook with no colours. Pressing Up walks
 * getParentClassNamesArray, starts the first name that loads as an Activity and finishes this
 * screen. ActivityHelper applies the same loading test from outside and skips the screen's own
 * class.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the content and the toolbar, and gives the hooks the screens
 * override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen's parent screen can be started. */
	public static class ActivityHelper {

		public ActivityHelper() {
		}

		/**
		 * True when one of the activity's parent class names loads as an Activity other than the
		 * activity itself. "material" (the toolbar's Up arrow) is the only style.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			// A null style counts as no Up style, so no parent is reachable whatever the class
			// names are.
			if (style == null) {
				return false;
			}
			for (String name : activity.getParentClassNamesArray()) {
				// The activity's own class is skipped, so a screen that lists itself as a parent
				// cannot count as reachable.
				if (!name.equals(activity.getClass().getName()) && loadActivityClass(name) != null) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns null for a name that no class has and for a class outside the Activity hierarchy, so
	 * callers can move on to the next name.
	 */
	static Class<?> loadActivityClass(String name) {
		try {
			Class<?> cls = Class.forName(name);
			return Activity.class.isAssignableFrom(cls) ? cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// A layout without an R.id.toolbar view keeps whatever action bar the theme gives, which
		// may be none.
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// isParentReachable returns false here, so the arrow stays hidden unless a subclass
			// overrides it.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/**
	 * The subclass's onCreate has inflated the controls by now, so the swatch hook can find them.
	 * -1, -1 means no swatch: the colours come from the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setToolbarTitle(int stringResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringResId);
		} else {
			// Without an action bar the title goes to the window instead.
			setTitle(stringResId);
		}
	}

	/** The toolbar's colours are known; -1 means none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/** False leaves the window and status-bar colours to the theme. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The class names of the screens this one goes up to. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Adds the common items when addCommonItems is set (there are none); shows the menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	/** Up goes to the first parent screen that loads, and closes this one. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up item is handled here; every other item goes to the default handling.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		if (isParentReachable()) {
			for (String name : getParentClassNamesArray()) {
				Class<?> parent = loadActivityClass(name);
				if (parent != null) {
					// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and
					// drops the screens above it, rather than stacking a new copy.
					startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					break;
				}
			}
		}
		// Up closes this screen even when no parent loads.
		finish();
		return true;
	}
}
