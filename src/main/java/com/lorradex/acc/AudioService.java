package com.lorradex.acc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's audio folder, remote files
 * and live streams by URL, or a track's file in the current cache ("audio_cache.dat"). The screens
 * bind to it, send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and hear of its state,
 * seeks, now-playing text, track changes and errors by local broadcasts. It plays in the foreground with a notification.
 *
 * The playlist managers tell the running service of each playlist they load or expand, so that a
 * play request for a playlist the service does not hold yet can go on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String ACTION = "com.lorradex.acc.audio.action.";
	private static final String BROADCAST = "com.lorradex.acc.broadcast.";
	private static final String EXTRA = "com.lorradex.acc.extra.";
	private static final String CHANNEL_ID = "audio_playback";

	private static volatile AudioService instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Where, in milliseconds, the next track started by PLAY begins. */
	public int startPosition;
	/** Whether the next PLAY of the paused current track goes on from where it was paused. */
	private boolean resumePlayback = true;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	private int playerType;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;
	/** Id of the playlist a play request is waiting for, or null, and the track it asked for. */
	private String awaitedPlaylistId;
	private int awaitedTrackIndex;

	/** Hears that the playlist manager could not load the awaited playlist. */
	private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			stopAwaiting();
			sendError(getString(R.string.error_loading_playlist));
		}
	};

	/** Called on a playlist manager's worker thread. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		final AudioService service = instance;

		if (service != null && playlist != null)
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.playlistReady(playlist);
				}
			});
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
			stopAwaiting();
			playlist = loaded;
			play(awaitedTrackIndex);
		}
	}

	private void stopAwaiting()
	{
		awaitedPlaylistId = null;
		broadcastManager.unregisterReceiver(loadFailedReceiver);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

		if (getPlayAction().equals(action))
			onPlay(intent);
		else if (getPauseAction().equals(action) && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (getStopAction().equals(action))
			stop();
		else if (getNextAction().equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			play(playlist.getCurrentIndex());
		else if (getPreviousAction().equals(action) && playlist != null)
		{
			playlist.previous();
			play(playlist.getCurrentIndex());
		}

		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			// The playlist manager loads the playlist and hands it over through onPlaylistLoaded.
			String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(loadFailedReceiver, filter);
			awaitedPlaylistId = playlistId;
			awaitedTrackIndex = index;

			if (intent.hasExtra(EXTRA + "TITLE"))
				setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));

			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				loadFailedReceiver.onReceive(this, intent);
			}
		}
		else if (resumePlayback && state == PlaybackState.Paused && index == playlist.getCurrentIndex())
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
			play(index);

		resumePlayback = true;
	}

	/** Starts the track at index, or else the current track, or else the first. */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
			return;

		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
		AudioItem item = playlist.getCurrentItem();
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
		streaming = !item.isAsset() && cachedPath == null;
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setNowPlayingText(item.title.isEmpty() ? item.uri : item.title);

		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else
				player.setDataSource(cachedPath != null ? cachedPath : item.uri);

			player.prepareAsync();
			setState(PlaybackState.Preparing);
		}
		catch (IOException e)
		{
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	@Override
	public void onPrepared(MediaPlayer preparedPlayer)
	{
		if (startPosition > 0)
			preparedPlayer.seekTo(startPosition);

		startPosition = 0;
		preparedPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** Plays on by the playlist's repeat and shuffle modes, or stops at its end. */
	@Override
	public void onCompletion(MediaPlayer completedPlayer)
	{
		if (playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer failedPlayer, int what, int extra)
	{
		sendError(getString(R.string.error_playing_track, nowPlayingText));
		stop();
		return true;
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
			player.release();

		player = null;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);

		if (newState == PlaybackState.Playing)
			startForeground(1, buildNotification());
		else if (newState != PlaybackState.Preparing)
			stopForeground(true);
	}

	private android.app.Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);

		if (playlist.ownerClassName != null)
			builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.ownerClassName),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		return builder.build();
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
	}

	private void sendError(String message)
	{
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** False makes the next PLAY start the paused current track over from startPosition. */
	public void setResumePlayback(boolean resumePlayback)
	{
		this.resumePlayback = resumePlayback;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** Whether a track is prepared: playing or paused. */
	public boolean hasTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getCurrentPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (!hasTrack())
			return;

		player.seekTo(position);
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** Whether the track plays from the network rather than from a file on the device. */
	public boolean isStreaming()
	{
		return streaming;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}
}
