/*
 * Resolves theme attributes to resource ids and colours, and wraps a context in another theme;
 * each helper reads the given context's theme at call time and keeps no state.
 */
package com.selsavia.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils
{
	/**
	 * Returns 0 when the theme doesn't define the attribute.
	 */
	static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows attribute references, so the id returned is that of the final
		// resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getForegroundColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	static int getSecondaryColor(Context context, int fallback)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = a.getColor(0, fallback);
		// The TypedArray is recycled only after getColor has read from it.
		a.recycle();
		return color;
	}

	static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// The default 0 is fully transparent black, which is what an unset attribute yields.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
