/*
 * Looks up theme attributes on a Context: resource ids through the theme's resolveAttribute, and
 * colours through obtainStyledAttributes with a default chosen by each caller. It can also wrap a
 * Context in another theme.
 */
package com.fenviro.mohamedfouad;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id the theme gives attr, or 0 when the theme sets none.
	 */
	static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	static int getAttrColor(Context context, int attr)
	{
		// 0 is fully transparent, the result when the theme gives no colour for attr.
		return getColor(context, attr, 0);
	}

	static Context createThemedContext(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	static int getTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary, 0xff000000);
	}

	static int getSecondaryTextColor(Context context, int defaultColor)
	{
		return getColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Context context, int attr, int defaultColor)
	{
		// A one-entry array, so the colour is read at index 0.
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		try
		{
			return array.getColor(0, defaultColor);
		}
		finally
		{
			// Recycled in finally so the array is released even if getColor throws.
			array.recycle();
		}
	}
}
