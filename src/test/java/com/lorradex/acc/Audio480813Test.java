package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import server.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class Audio480813Test
{
	private static final String REMOTE = "http://127.0.0.1:8089/tracks/remote480813.mp3";

	private final Host host = new Host();
	private ActivityController<Audio480813> controller;
	private Audio480813 screen;
	private AudioService player;

	@Before
	public void launch()
	{
		// The track-info lookups run at once, so their result is there when the app is quiet.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = host.launch(Audio480813.class);
		screen = controller.get();
		player = host.service(AudioService.class);
	}

	/** Stops the screen, so that its receivers leave the app's LocalBroadcastManager, which outlives the test. */
	@After
	public void close()
	{
		controller.pause().stop().destroy();
	}

	private View row(int index)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String shown(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tap(int id)
	{
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id)
	{
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
		host.settle();
	}

	/** Long-presses the row and picks the context menu entry of the group. */
	private void pick(int index, int group)
	{
		row(index).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter entries = shadowOf(menu).getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (((MenuItem) entries.getItem(i)).getGroupId() == group)
				shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void rowMenu(int index, int group)
	{
		pick(index, group);
		host.settle();
	}

	private String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView text = (TextView) dialog.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private void confirm(String message)
	{
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static HttpServer statusPage(String body) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(page);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void opensAndListsItsPlaylist()
	{
		assertEquals("Live Sets", screen.getTitle().toString());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("No track", shown(R.id.track_title));
	}

	@Test
	public void refreshSpinsUntilTheListIsExpandedAgain()
	{
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());

		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysItAndTheButtonsControlIt()
	{
		row(1).performClick();
		host.settle();
		assertEquals("Second tone", shown(R.id.track_title));
		assertEquals("0:30", shown(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(R.id.play);
		assertTrue(player.isPlaying());
		tap(R.id.next);
		assertEquals("Remote track", shown(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Second tone", shown(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		row(0).performClick();
		host.settle();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(12000, player.getCurrentPosition());
		assertEquals("0:12", shown(R.id.time_current));
	}

	@Test
	public void thePausedTimeBlinks()
	{
		row(0).performClick();
		host.settle();
		tap(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(before != time.getVisibility());

		tap(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicators()
	{
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);

		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
	}

	@Test
	public void shuffleAndRepeatFromTheMenu()
	{
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void stopFromTheMenuAndTheButton()
	{
		row(0).performClick();
		host.settle();
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		tap(R.id.play);
		assertTrue(player.isPlaying());
		tap(R.id.stop);
		assertTrue(player.isStopped());
	}

	@Test
	public void shareTellsWhatIsPlaying()
	{
		row(2).performClick();
		host.settle();
		menu(R.id.share);

		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackScrollsToIt()
	{
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		row(3).performClick();
		host.settle();
		row(0);
		menu(R.id.goto_current_track);
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		assertEquals(3, rows.findLastVisibleItemPosition());
	}

	@Test
	public void trackInfoOfAnAsset()
	{
		rowMenu(0, 6);
		assertEquals("First tone", dialogText(R.id.title_text));
		assertEquals("A tone from the app's assets", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags()
	{
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		rowMenu(2, 6);
		assertEquals("Remote track", dialogText(R.id.title_text));
		assertEquals("The Players", dialogText(R.id.artist_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertEquals(null, dialogText(R.id.album_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		HttpServer server = statusPage("12,1,40,100,30,128,Night Song");
		try
		{
			rowMenu(3, 6);
		}
		finally
		{
			server.stop(0);
		}
		assertEquals("Live radio\n\nNight Song", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 12 (30 unique)"));
	}

	@Test
	public void aStreamWithoutStatusPageIsAskedOnce() throws Exception
	{
		HttpServer server = statusPage("not a status page");
		try
		{
			rowMenu(3, 6);
			assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
			server.stop(0);
			rowMenu(3, 6);
		}
		finally
		{
			server.stop(0);
		}
		assertEquals("Live radio", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
	}

	@Test
	public void anUnreachableStreamIsAskedAgain()
	{
		rowMenu(3, 6);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		rowMenu(3, 6);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackFromItsRow()
	{
		rowMenu(1, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Second tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneAfterTheSettingsAndStoragePermissions()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		rowMenu(0, 1);
		confirm("To set a track as a sound, the app needs to change system settings. Open the settings?");
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:com.lorradex.acc", settings.getDataString());

		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void notificationSoundAfterTheStorageRationale()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		rowMenu(1, 2);
		confirm("To set a track as a sound, the app saves it to your device's storage. Allow it?");
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

		shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void alarmSoundWithStorageAlreadyAllowed()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(0, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsNoSound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(3, 3);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutStorageNoSound()
	{
		shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(0, 3);
		assertEquals("Can't set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyARemoteFileOffersTheCacheActions()
	{
		row(0).performLongClick();
		assertEquals(5, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
		row(2).performLongClick();
		assertEquals(13, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
	}

	@Test
	public void downloadKeepsTheTrackAndDeleteRemovesIt() throws Exception
	{
		TrackServer server = new TrackServer(8089);
		server.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		try
		{
			rowMenu(2, 12);
		}
		finally
		{
			server.stop();
		}
		File file = new File(cache.getFilePath(REMOTE));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(REMOTE).state);
		assertTrue(file.exists());

		rowMenu(2, 19);
		assertFalse(file.exists());
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedTrack() throws Exception
	{
		TrackServer server = new TrackServer(8089);
		server.start();
		try
		{
			rowMenu(2, 11);
		}
		finally
		{
			server.stop();
		}
		assertTrue(player.isPlaying());
		assertEquals("Remote track", shown(R.id.track_title));
		assertTrue(host.service(AudioCacheService.class).getCacheItem(REMOTE).downloaded);
	}

	@Test
	public void cancelDownloadAsksTheDownloader()
	{
		pick(2, 12);
		pick(2, 13);
		List<Intent> started = shadowOf(host.app).getAllStartedServices();
		Intent cancel = started.get(started.size() - 1);
		assertEquals("com.lorradex.acc.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(REMOTE, cancel.getStringExtra("com.lorradex.acc.extra.FROM_URI"));
	}

	@Test
	public void theRowCacheMenuPlaysPausesRestartsAndStopsItsTrack()
	{
		rowMenu(2, 14);
		assertTrue(player.isPlaying());
		rowMenu(2, 16);
		assertTrue(player.isPaused());
		player.seekTo(9000);
		rowMenu(2, 18);
		assertEquals(0, player.getCurrentPosition());
		rowMenu(2, 17);
		assertTrue(player.isStopped());
	}

	@Test
	public void trackInfoStaysOpenAfterARotation()
	{
		rowMenu(1, 6);
		controller.recreate();
		screen = controller.get();
		host.settle();
		assertEquals("Second tone", dialogText(R.id.title_text));
		assertEquals("Another tone from the app's assets", dialogText(R.id.description_text));
	}
}
