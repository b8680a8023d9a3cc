package com.lorradex.acc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a playlist. The playlist managers tell the running service of each playlist they load or
 * expand, so that a play request for a playlist the service does not hold yet can go on.
 */
public class AudioService extends Service
{
	private static volatile AudioService instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	/** Id of the playlist a play request is waiting for, or null. */
	private String awaitedPlaylistId;

	/** Called on a playlist manager's worker thread. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		final AudioService service = instance;

		if (service != null && playlist != null)
			service.handler.post(() -> service.playlistReady(playlist));
	}

	/** Called on a playlist manager's worker thread. */
	static void onPlaylistExpanded(final Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	private void playlistReady(Playlist loaded)
	{
		if (loaded.id.equals(awaitedPlaylistId))
		{
			awaitedPlaylistId = null;
			playlist = loaded;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
