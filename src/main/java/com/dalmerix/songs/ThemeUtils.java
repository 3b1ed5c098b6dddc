/*
 * Static helpers that read colours and resource ids from a context's theme, and that wrap a
 * context in another theme. Each styled-attribute read takes one value and then recycles its
 * TypedArray.
 */
package com.dalmerix.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
	/**
	 * 0 when the theme does not set the attribute.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The final true resolves references, so an attribute that points at another resource
		// yields that resource's id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemeContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's primary text colour, which its toolbar items use.
	 */
	static int getItemColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/**
	 * The colour at the theme's disabled alpha, e.g. white at 0.5 gives 0x80FFFFFF.
	 */
	static int getDimmedColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Alpha is scaled and rounded, then put back above the unchanged low 24 RGB bits: a
		// half-transparent 0x80 colour at 0.5 gives alpha 0x40.
		return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
	}

	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
