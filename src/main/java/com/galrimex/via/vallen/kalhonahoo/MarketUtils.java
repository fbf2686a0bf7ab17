/*
 * Opens store pages with a two-step fallback. The store checks return fixed values: isAmazonMarket
 * and isAlternateMarket always return false, and getAlternateMarketUri always returns the empty
 * string.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. This build is for Google Play only: there is no Amazon or alternate store.
 */
public final class MarketUtils {

	private MarketUtils() {
	}

	public static boolean isAmazonMarket() {
		return false;
	}

	/** The value of the asin= parameter in sublink, or "" when there is none. */
	public static String getAmazonId(String sublink) {
		// With no '?', indexOf gives -1, so the whole string is searched. Example:
		// "x?id=1&asin=abc" yields "abc", while a parameter named "xasin=abc" does not match.
		String query = sublink.substring(sublink.indexOf('?') + 1);
		for (String param : query.split("&")) {
			if (param.startsWith("asin=")) {
				return param.substring("asin=".length());
			}
		}
		return "";
	}

	public static boolean isAlternateMarket() {
		return false;
	}

	public static String getAlternateMarketUri(Context context, String sublink) {
		return "";
	}

	/**
	 * Views appUri; when no app takes it, browserUrl; when none takes that either, shows
	 * unable_to_open_market_link.
	 */
	public static void openMarketLink(Context context, String appUri, String browserUrl) {
		try {
			// FLAG_ACTIVITY_NEW_TASK lets the start work when the context is not an activity.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
