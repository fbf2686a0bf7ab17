/*
 * Static helpers that read theme attributes through a Context, each returning 0 or a caller-given
 * fallback when the theme has no value. getColor resolves one attribute with resolveAttribute. The
 * text colours go through obtainStyledAttributes and a ColorStateList, whose default colour is
 * taken. resolveTheme wraps a context in another theme, and that wrapper can then be passed to the
 * other helpers.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from the current theme. */
public final class ThemeAttributes {
	// The controls' colour when a theme gives no primary text colour.
	private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

	private ThemeAttributes() {
	}

	/** The colour attr names in the context's theme, or 0 when it names no colour. */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value before its type is
		// checked.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A literal colour is in data. Otherwise a colour resource such as a selector is loaded by
		// its id.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		if (value.resourceId != 0) {
			return ContextCompat.getColor(context, value.resourceId);
		}
		// An attribute that resolves to something else, such as a dimension, also gives 0, the
		// same value as fully transparent black.
		return 0;
	}

	/** The resource id attr names in the context's theme, or 0 when the attribute is unset. */
	public static int getResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		// The TypedArray is recycled right after the one read and must not be used after this.
		a.recycle();
		return resId;
	}

	/** The context with the theme overlay themeResId applied. */
	public static Context resolveTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, or 0xDFFFFFFF when it has none. */
	public static int getTextColor(Context themed) {
		return getDefaultColor(themed, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
	}

	/** The theme's secondary text colour, or fallbackColor when it has none. */
	public static int getSecondaryTextColor(Context themed, int fallbackColor) {
		return getDefaultColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int getDefaultColor(Context themed, int attr, int fallbackColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		ColorStateList colors = a.getColorStateList(0);
		a.recycle();
		// getDefaultColor gives the colour of the list's default state, so a selector's pressed or
		// disabled colours are never returned.
		return colors != null ? colors.getDefaultColor() : fallbackColor;
	}
}
