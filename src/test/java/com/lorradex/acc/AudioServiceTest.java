/*
 * Drives the player service with its action intents and checks the local broadcasts it sends, its
 * getters and the playlist it moves through. setUp builds a four-track playlist from the
 * Audio480787 resource arrays and hands it to a new service. A fixed media length lets finishTrack
 * end the current track by moving the clock. send delivers one intent and runs the looper.
 * received turns the collected broadcasts into "NAME state" strings and clears them, so each check
 * sees only what followed the previous one.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by its action intents; Robolectric's MediaPlayer plays each track for 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String ACTION = "com.lorradex.acc.audio.action.";
	private static final String BROADCAST = "com.lorradex.acc.broadcast.";
	private static final String EXTRA = "com.lorradex.acc.extra.";

	/**
	 * Application context, used to build the playlist and to reach the LocalBroadcastManager.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast intent in order; received empties it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Playlist playlist;
	private AudioService service;

	@Before
	public void setUp()
	{
		Host.forgetBroadcastReceivers();
		// MediaInfo(1000, 0) gives each source a 1000 ms length and no preparation delay, so
		// preparing ends at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(BROADCAST + name);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);

		// Tests rely on the order of the arrays: index 1 is titled Second tone, index 2 is a
		// remote track and index 3 is a live stream.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio480787/Audio480787_playlist";
		builder.ownerClassName = "com.lorradex.acc.Audio480787";
		playlist = builder.addTracks(context, R.array.Audio480787_track_files, R.array.Audio480787_track_titles,
				R.array.Audio480787_track_descriptions, R.array.Audio480787_track_types).build();
		service = Robolectric.buildService(AudioService.class).create().get();
		// The service moves through this same object, so tests read the current index from it.
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex)
	{
		// Actions that take no track pass -1 as TRACK_INDEX; PLAYER_TYPE is 0 for every send.
		service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 0), 0, 1);
		// Runs posted work so the broadcasts of this action are collected before the caller checks
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack()
	{
		// Moves the clock one full track length, so the completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private List<String> received()
	{
		List<String> names = new ArrayList<>();
		// A broadcast with STATE extra "Playing" becomes "STATE_CHANGED Playing"; one without it
		// gives the bare suffix.
		for (Intent intent : broadcasts)
			names.add(intent.getAction().substring(BROADCAST.length())
					+ (intent.hasExtra(EXTRA + "STATE") ? " " + intent.getStringExtra(EXTRA + "STATE") : ""));
		// Clearing makes each call return only what came since the previous call.
		broadcasts.clear();
		return names;
	}

	@Test
	public void playsPausesResumesSeeksAndStopsAnAssetTrack()
	{
		send("PLAY", 1);
		// A fresh play announces the track, then its text, then Preparing and Playing.
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]", received().toString());
		assertEquals("Second tone", service.getNowPlayingText());
		assertTrue(service.isPlaying() && !service.isStreaming());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		// While playing, the service is in the foreground with a notification that has a content
		// intent.
		assertNotNull(shadowOf(service).getLastForegroundNotification().contentIntent);

		send("PAUSE", -1);
		assertEquals("[STATE_CHANGED Paused]", received().toString());
		assertTrue(shadowOf(service).isForegroundStopped());
		send("PLAY", 1);
		// Resuming a paused track reports only Playing: no new track and no preparing.
		assertEquals("[STATE_CHANGED Playing]", received().toString());

		service.seekTo(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The position broadcast carries the requested 500; the position read back is at least
		// that.
		assertEquals(500, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", 0));
		assertTrue(service.getCurrentPosition() >= 500);
		received();

		service.setResumePlayback(false);
		send("PAUSE", -1);
		send("PLAY", 1);
		// With resume off, play after pause starts the track again, so the full announcement comes
		// again.
		assertEquals("[STATE_CHANGED Paused, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]", received().toString());

		send("STOP", -1);
		assertEquals("[STATE_CHANGED Stopped]", received().toString());
		// Once stopped, the position reads -1 and the service has stopped itself.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nextAndPreviousFollowThePlaylist()
	{
		send("PLAY", 0);
		send("NEXT", -1);
		assertEquals(1, playlist.getCurrentIndex());
		send("PREVIOUS", -1);
		send("PREVIOUS", -1);
		// PREVIOUS goes from 1 to 0, then wraps from 0 to 3, the last of four tracks.
		assertEquals(3, playlist.getCurrentIndex());
		// Track 3 is the live stream, so the service reports streaming.
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("Live radio", service.getNowPlayingText());
	}

	@Test
	public void theEndOfATrackGoesByTheRepeatMode()
	{
		send("PLAY", 2);
		finishTrack();
		// In the default repeat mode the end of track 2 moves on to 3, and the end of the last
		// track stops playback.
		assertEquals(3, playlist.getCurrentIndex());
		finishTrack();
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		finishTrack();
		// ONE_TRACK plays the same index again.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 3);
		finishTrack();
		// ALL_TRACKS wraps from the last index, 3, to 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackFollowsTheShuffledOrder()
	{
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// next[i] is the index that follows i in the shuffled order, found by advancing by hand
		// from i.
		int[] next = new int[playlist.size()];
		do
		{
			playlist.shuffle();
			for (int i = 0; i < next.length; i++)
			{
				playlist.setCurrentIndex(i);
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				next[i] = playlist.getCurrentIndex();
			}
		}
		while (next[0] == 1);

		send("PLAY", 0);
		// Follows the chain: next = {2, 0, 3, 1} expects 2, then next[2] = 3, then next[3] = 1,
		// then next[1] = 0, one per finished track.
		for (int i = 0, expected = next[0]; i < next.length; i++, expected = next[expected])
		{
			finishTrack();
			assertEquals(expected, playlist.getCurrentIndex());
		}
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReported()
	{
		// Opening the remote track at index 2 throws, as an unreachable source would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(2)), new IOException("unreachable"));
		send("PLAY", 2);
		// The third broadcast, after TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED, carries an error
		// message that names the track title.
		assertEquals("Unable to play Remote track", broadcasts.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR, STATE_CHANGED Stopped]", received().toString());
	}

	@Test
	public void aCachedTrackPlaysFromItsFile()
	{
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(2)), new IOException("unreachable"));
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setDownloaded(playlist.getUrl(2), true);
		cache.setPath(playlist.getUrl(2), "/cache/remote480787.mp3");
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		// The remote URL still fails, so playing without streaming shows the service opened the
		// cached path registered for that URL.
		send("PLAY", 2);
		// Unregisters the map so that later plays do not find it.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);

		assertTrue(service.isPlaying() && !service.isStreaming());
	}

	@Test
	public void playingAnotherPlaylistLoadsItFirst()
	{
		Intent load = new Intent(context, Audio480787_PlaylistManager.class);
		Intent play = new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "other")
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.lorradex.acc.Audio480787.PlaylistManager.")
				.putExtra(EXTRA + "TITLE", "Second tone")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The request names a playlist the service does not hold, so it fires the load
		// PendingIntent, which starts the playlist manager.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());

		// Reporting that the playlist was not loaded makes the service send an error instead of
		// playing.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[NOW_PLAYING_TEXT_CHANGED, ERROR]", received().toString());

		service.onStartCommand(play, 0, 1);
		playlist.id = "other";
		// The second attempt plays once the loaded playlist has the id the request named.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertFalse(received().contains("ERROR"));
	}
}
