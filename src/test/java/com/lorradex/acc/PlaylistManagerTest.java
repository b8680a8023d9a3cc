/*
 * Tests the six screen-specific playlist managers, each an IntentService found by reflection from
 * its screen number, with actions and broadcasts named under
 * com.lorradex.acc.Audio<screen>.PlaylistManager. handle builds a manager, runs onHandleIntent on
 * the test thread and returns the latest broadcast, so a test reads the outcome of one request
 * from that broadcast's action suffix and STATUS extra. The static setCurrentPlaylist,
 * getCurrentPlaylist and createLoadIntent are reached through call. EXPAND fills the current
 * playlist from the screen's resource arrays and can save it to a file, which LOAD reads back.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String EXTRA = "com.lorradex.acc.PlaylistManager.extra.";
	/**
	 * Every manager broadcast; handle returns its last element.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Context context;

	@Before
	public void listen()
	{
		Host.forgetBroadcastReceivers();
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// One filter takes the five broadcasts of all six managers.
		for (String screen : new String[] { "480787", "480793", "480798", "480803", "480806", "480813" })
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				filter.addAction("com.lorradex.acc.Audio" + screen + ".PlaylistManager.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	private Class<? extends IntentService> manager(String screen) throws Exception
	{
		// Loads AudioNNNNNN_PlaylistManager by name; asSubclass throws ClassCastException if it is
		// not an IntentService.
		return Class.forName("com.lorradex.acc.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
	}

	private Object call(String screen, String method, Object... args) throws Exception
	{
		// Matches by name and argument count only, so the first declared method that fits is
		// invoked; the null receiver requires it to be static.
		for (java.lang.reflect.Method m : manager(screen).getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(method);
	}

	private Intent handle(String screen, Intent intent) throws Exception
	{
		// A new manager instance is built for each request.
		return handle(Robolectric.buildIntentService(manager(screen), intent).create().get(), intent);
	}

	/** Runs the intent as the manager's worker thread does. */
	private Intent handle(IntentService service, Intent intent) throws Exception
	{
		java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null only while no broadcast has arrived at all.
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private Intent action(String screen, String name) throws Exception
	{
		// The explicit component makes the intent reach this manager class.
		return new Intent("com.lorradex.acc.Audio" + screen + ".PlaylistManager.action." + name, null, context, manager(screen));
	}

	private Intent expandIntent(String screen, String filename) throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio" + screen + "/playlist_" + screen;
		// Makes a playlist holding only its path the manager's current one, for EXPAND to fill.
		call(screen, "setCurrentPlaylist", builder.build());

		android.content.res.Resources resources = context.getResources();
		Intent intent = action(screen, "EXPAND");
		String[] names = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
		String[] arrays = { "files", "titles", "descriptions", "types" };
		for (int i = 0; i < names.length; i++)
			intent.putExtra(EXTRA + names[i] + "_RES_ID", resources.getIdentifier("Audio" + screen + "_track_" + arrays[i], "array", context.getPackageName()));
		intent.putExtra(EXTRA + "FILENAME", filename);
		// Saving after expanding makes PLAYLIST_SAVED the last broadcast, which handle returns.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private static String action(Intent broadcast)
	{
		// The last dot-separated segment, e.g. "...broadcast.PLAYLIST_SAVED" gives
		// "PLAYLIST_SAVED".
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	@Test
	public void eachManagerExpandsSavesAndReloadsItsScreensPlaylist() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// One player serves all six screens.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		for (String screen : new String[] { "480787", "480793", "480798", "480803", "480806", "480813" })
		{
			String filename = "Audio" + screen + "_playlist.json";
			// the player waits for the playlist to play its second track
			Intent load = (Intent) call(screen, "createLoadIntent", context, filename);
			// The player is asked for track 1 of a playlist it does not hold, with the load
			// PendingIntent for this screen's file.
			player.onStartCommand(new Intent("com.lorradex.acc.audio.action.PLAY").putExtra("com.lorradex.acc.extra.TRACK_INDEX", 1)
					.putExtra("com.lorradex.acc.extra.PLAYLIST_ID", "playlist_" + screen)
					.putExtra("com.lorradex.acc.extra.PLAYLIST_MANAGER_PREFIX", "com.lorradex.acc.Audio" + screen + ".PlaylistManager.")
					.putExtra("com.lorradex.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
			assertEquals("PLAYLIST_SAVED", action(handle(screen, expandIntent(screen, filename))));
			assertTrue(broadcasts.stream().anyMatch(b -> action(b).equals("PLAYLIST_EXPANDED")));
			Playlist expanded = (Playlist) call(screen, "getCurrentPlaylist");
			assertEquals(screen, 4, expanded.size());
			assertEquals("Audio" + screen, expanded.audioFolder);
			// Expanding let the waiting player start track 1, Second tone.
			assertTrue(screen, player.isPlaying());
			assertEquals(screen, "Second tone", player.getCurrentItem().title);

			// Clears the manager's playlist so the load has to read the saved file.
			call(screen, "setCurrentPlaylist", (Playlist) null);
			Intent loaded = handle(screen, (Intent) call(screen, "createLoadIntent", context, filename));
			assertEquals(screen, "PLAYLIST_LOADED", action(loaded));
			Playlist reloaded = (Playlist) call(screen, "getCurrentPlaylist");
			assertTrue(reloaded.matches(expanded));
			assertEquals("playlist_" + screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			// Track 3 keeps its live type through save and load.
			assertTrue(reloaded.getItem(3).type.isLive());
			// Clears broadcasts so the next screen's checks see only its own.
			broadcasts.clear();
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception
	{
		// The expand is given an empty filename; the SAVE below writes to saved.json.
		handle("480793", expandIntent("480793", ""));
		Intent save = action("480793", "SAVE").putExtra(EXTRA + "FILENAME", "saved.json");
		assertEquals("PLAYLIST_SAVED", action(handle("480793", save)));
		assertTrue(context.getFileStreamPath("saved.json").length() > 0);
	}

	@Test
	public void cancelStopsALoad() throws Exception
	{
		IntentService service = Robolectric.buildIntentService(manager("480798"), null).create().get();
		// The CANCEL reaches the instance before the load runs, so the load reports
		// CANCELLED_LOADING.
		service.onStartCommand(action("480798", "CANCEL"), 0, 1);
		Intent error = handle(service, (Intent) call("480798", "createLoadIntent", context, "Audio480798_playlist.json"));
		assertEquals("ERROR", action(error));
		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadReportsAnEmptyNameAMissingFileAndAStaleFile() throws Exception
	{
		// An empty filename ends in ERROR with status ERROR_LOADING.
		Intent empty = handle("480803", (Intent) call("480803", "createLoadIntent", context, ""));
		assertEquals("ERROR", action(empty));
		assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));

		Intent missing = handle("480806", (Intent) call("480806", "createLoadIntent", context, "none.json"));
		assertEquals("PLAYLIST_NOT_LOADED", action(missing));
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// Writes old.json, waits 20 ms, then loads with a maximum age of 10 ms, so the file counts
		// as STALE.
		handle("480813", expandIntent("480813", "old.json"));
		Thread.sleep(20);
		Intent stale = handle("480813", action("480813", "LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("PLAYLIST_NOT_LOADED", action(stale));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		// Loading the missing file did not create it.
		assertFalse(context.getFileStreamPath("none.json").exists());
	}
}
