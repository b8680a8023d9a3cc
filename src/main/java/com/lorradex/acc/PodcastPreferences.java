/*
 * Reads the player type by name from the default shared preferences, with STREAM when none is
 * stored.
 */
package com.lorradex.acc;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's playback settings. */
public final class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
