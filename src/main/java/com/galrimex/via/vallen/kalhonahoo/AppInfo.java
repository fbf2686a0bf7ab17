/*
 * Static helpers that give the application's name, either from a chosen string resource or from
 * the manifest label.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.Context;
import android.content.res.Resources;

public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource id of the application label (R.string.app_name with this manifest). */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string appNameId names, or the application label when the id is not positive or names
	 * no string. Never null.
	 */
	public static String getAppName(Context context, int appNameId) {
		if (appNameId > 0) {
			try {
				return context.getString(appNameId);
			} catch (Resources.NotFoundException e) {
				// Falls back to the label below.
			}
		}
		// Reached for ids of 0 or below and for missing resources; loading through the
		// PackageManager also covers a label given as plain text.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
