package com.lorradex.acc;

import android.content.Context;

/** The app's own name, used where a text has nothing better to name. */
public final class Labels
{
	/** The string resource of the app's label. */
	public static int getDefaultLabel(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelResId)
	{
		return context.getString(labelResId);
	}
}
