/*
 * Robolectric tests that drive the Audio480813 player screen through row taps, control buttons,
 * options-menu items and row context items. They check the player, the views, toasts, started
 * intents and services, permission requests and the default sounds. The inherited fixture owns the
 * screen, its list, the player and a host whose settle call runs pending work; steps settle before
 * asserting. The info helper reads the latest track-info dialog, and confirm answers a message
 * dialog, so each must run after the action that opens its dialog.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/** Audio480813's jobs, each started as its user would start it. */
@RunWith(RobolectricTestRunner.class)
public class Audio480813Test extends PlayerScreenTest<Audio480813>
{
	public Audio480813Test()
	{
		super(Audio480813.class);
	}

	/** The text of the shown track-info dialog, or null where it is hidden. */
	private String info(int viewId)
	{
		// The latest dialog must be showing. A view that is not VISIBLE is read as null, so the
		// tests can assert a hidden field with null.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		View view = info.findViewById(viewId);
		return view.getVisibility() == View.VISIBLE ? text(info.getWindow().getDecorView(), viewId) : null;
	}

	private void confirm(String message)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, text(dialog.getWindow().getDecorView(), android.R.id.message));
		// Clicking the positive button and settling lets the flow behind the dialog go on before
		// the next assertion.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	@Test
	public void opensExpandedAndSavedThenLoadsTheSavedPlaylist() throws Exception
	{
		assertEquals("Live Sets", screen.getTitle().toString());
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Live radio", text(row(3), android.R.id.text1));
		// With nothing playing, the title view shows "No track".
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(PlaylistStatus.SAVED, Audio480813_PlaylistManager.readStatus(screen));

		// a second start reads the saved playlist
		Path saved = screen.getFileStreamPath("Audio480813_playlist.json").toPath();
		// The saved file is rewritten as UTF-8 with the first title changed to "Saved tone", so a
		// match after relaunch proves the list came from the file and was not rebuilt.
		Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("First tone", "Saved tone").getBytes("UTF-8"));
		RecyclerView loaded = (RecyclerView) host.launch(Audio480813.class).get().findViewById(R.id.recycler);
		assertEquals("Saved tone", ((AudioItem) ((PlaylistAdapter) loaded.getAdapter()).getItem(0)).title);
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithItsSpinner()
	{
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void aTapPlaysATrackAndTheControlsFollowThePlayer()
	{
		row(1).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Second tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 12000 ms, which the
		// current-time view shows as 0:12.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		host.settle();
		assertTrue(player().getCurrentPosition() >= 12000);
		assertEquals("0:12", text(screen.getWindow().getDecorView(), R.id.time_current));

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current-time view toggles visibility on a timer, so its state changes
		// within 500 ms.
		int blink = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(blink != time.getVisibility());

		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Remote track", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Second tone", player().getCurrentItem().title);
		click(R.id.stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void nextAndPreviousMoveTheSelectionWhileAnotherPlaylistPlays()
	{
		// The player is given an empty playlist, so the buttons move only the list's selection.
		// next selects row 0, and prev from there wraps to the last row, 3.
		player().setPlaylist(new Playlist.PlaylistBuilder(screen).build());
		click(R.id.next);
		assertTrue(row(0).isActivated());
		click(R.id.prev);
		assertTrue(row(3).isActivated());
		assertFalse(player().isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu()
	{
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylist().playlistMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylist().playlistMode);

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		// The checked states are refreshed only by onPrepareOptionsMenu, so it runs before reading
		// them.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void stopShareAndGoToCurrentTrackFromTheMenu()
	{
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		row(3).performClick();
		host.settle();
		menu(R.id.share);
		assertEquals("Listening to Live radio " + item(3).uri,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void trackInfoOfAnAsset()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Every file descriptor maps to the key "asset", so a source built from any descriptor
		// finds the artist registered here.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		assertTrue(contextItem(0, 6));
		assertEquals("First tone", info(R.id.title_text));
		assertEquals("Tone Maker", info(R.id.artist_text));
		assertEquals("A tone from the app's assets", info(R.id.description_text));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags()
	{
		// These tags are registered under the remote row's URI string.
		ShadowMediaMetadataRetriever.addMetadata(item(2).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Sets");
		ShadowMediaMetadataRetriever.addMetadata(item(2).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		assertTrue(contextItem(2, 6));
		assertEquals("Remote track", info(R.id.title_text));
		assertEquals("Night Sets", info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));
		// No artist tag was registered, so the artist view is hidden and info returns null.
		assertEquals(null, info(R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus()
	{
		assertTrue(contextItem(3, 6));
		assertEquals("Live radio\n\nStub Band - Quiet Song", info(R.id.title_text));
		assertEquals("The stream is online\nListeners: 0 (0 unique)\nMost listeners at once: 0\nRoom for 100 listeners\nBitrate: 128 kbps",
				info(R.id.shoutcast_text));
	}

	@Test
	public void aFailedLookupShowsTheToastAndABadStatusPageIsNotAskedAgain() throws Exception
	{
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).uri), new IllegalArgumentException());
		assertTrue(contextItem(2, 6));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

		// Binding to port 0 picks a free port. A response length of 0 sends the HTML page chunked,
		// and the page is not a stream status page, so the lookup fails with a second toast.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html><body>busy</body></html>".getBytes());
			exchange.close();
		});
		busy.start();
		item(3).uri = "http://127.0.0.1:" + busy.getAddress().getPort() + "/stream";
		assertTrue(contextItem(3, 6));
		// The server is stopped, so a second lookup of the same stream could not reach it.
		busy.stop(0);
		assertEquals(2, ShadowToast.shownToastCount());
		// the same stream again: its basic info, without a lookup
		assertTrue(contextItem(3, 6));
		// The count stays at 2, and the dialog shows only the stream's name with the status
		// section hidden.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Live radio", info(R.id.title_text));
		assertEquals(null, info(R.id.shoutcast_text));
	}

	@Test
	public void setsARingtoneThroughTheSettingsAndStoragePermissions()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
		// With the write-settings app op refused, the settings confirmation comes first and the
		// storage request only after the settings result.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(contextItem(0, 1));
		confirm("To set a track as a sound, the app needs to change system settings. Open the settings?");
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("package:com.lorradex.acc", settings.getDataString());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// The storage request's code matches the item picked from the context menu.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.answerPermissionRequest(screen, true);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setsANotificationSoundAfterTheStorageRationaleButNoLiveStream()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With a rationale due, the screen shows its own storage explanation before the system
		// request.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertTrue(contextItem(1, 2));
		confirm("To set a track as a sound, the app saves it to your device's storage. Allow it?");
		host.answerPermissionRequest(screen, true);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// A live stream is refused as a sound with a toast.
		assertTrue(contextItem(3, 3));
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrack()
	{
		item(1).year = "2024";
		assertTrue(contextItem(1, 4));
		// With a year and no album, only the year goes in the parentheses, as in "Second tone
		// (2024)".
		assertEquals("Listening to Second tone (2024)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsPlaysAndDeletesARemoteTrack()
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The asset row does not handle the download item and returns false.
		assertFalse(contextItem(0, 12));
		assertTrue(contextItem(2, 12));
		// The cached copy is checked both by the service's flag and by the file at the path it
		// reports.
		File file = new File(cache.getFilePath(item(2).uri));
		assertTrue(cache.isCached(item(2).uri) && file.exists());

		// The assertions that follow expect item 14 to play the remote row, 16 to pause it, 18 to
		// return to position 0 and 17 to stop it.
		assertTrue(contextItem(2, 14));
		assertEquals("Remote track", player().getCurrentItem().title);
		assertTrue(contextItem(2, 16));
		assertTrue(player().isPaused());
		assertTrue(contextItem(2, 18));
		assertEquals(0, player().getCurrentPosition());
		assertTrue(contextItem(2, 17));
		assertTrue(player().isStopped());

		assertTrue(contextItem(2, 19));
		// Item 19 clears both the cache entry and the file.
		assertFalse(cache.isCached(item(2).uri) || file.exists());
		// download and play: the track plays once it is in the cache
		assertTrue(contextItem(2, 11));
		assertTrue(cache.isCached(item(2).uri));
		assertTrue(player().isPlaying());
		assertEquals("Remote track", player().getCurrentItem().title);
	}

	@Test
	public void cancelDownloadAsksTheDownloaderToStop()
	{
		// The items are dispatched straight to onContextItemSelected, first to start the download
		// and then to cancel it.
		screen.onContextItemSelected(rowItem(2, 12));
		screen.onContextItemSelected(rowItem(2, 13));
		List<Intent> started = shadowOf(host.app).getAllStartedServices();
		// The cancel request is the newest started service intent, since the download's own start
		// came before it. It names the row's URI as its FROM_URI extra.
		Intent cancel = started.get(started.size() - 1);
		assertEquals("com.lorradex.acc.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(item(2).uri, cancel.getStringExtra("com.lorradex.acc.extra.FROM_URI"));
	}

	@Test
	public void keepsItsTrackInfoAndTitleAcrossARotation()
	{
		row(0).performClick();
		host.settle();
		assertTrue(contextItem(1, 6));
		// Recreating the activity acts as a rotation, and settling lets the new instance restore
		// its playing track, its list and its open dialog.
		controller.recreate();
		host.settle();
		Audio480813 rotated = controller.get();
		assertEquals("First tone", text(rotated.getWindow().getDecorView(), R.id.track_title));
		assertEquals(4, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// the rotated screen shows the track info again
		assertSame(rotated, ShadowDialog.getLatestDialog().getOwnerActivity());
		// The restored dialog still describes row 1, not the playing row 0.
		assertEquals("Second tone", info(R.id.title_text));
		assertEquals("Another tone from the app's assets", info(R.id.description_text));
	}
}
