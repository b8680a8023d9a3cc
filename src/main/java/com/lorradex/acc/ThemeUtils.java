package com.lorradex.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/** Colours and resources of the current theme, or of a theme overlay such as the toolbar's. */
public final class ThemeUtils
{
	public static int getAttributeColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** @return the resource the attribute names, or 0 when the theme does not set it */
	public static int getAttributeResourceId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	public static Context createThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context themedContext)
	{
		return getAttributeColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** @return the theme's secondary text colour, or the fallback when it has none */
	public static int getSecondaryTextColor(Context themedContext, int fallbackColor)
	{
		TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = values.getColor(0, fallbackColor);
		values.recycle();
		return color;
	}
}
