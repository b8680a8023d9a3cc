/*
 * Drives the Audio480787 screen under Robolectric through its list rows, control buttons, options
 * menu and row context menu, and checks what each action leaves in the player, the views, dialogs,
 * toasts, started intents, stored files and preferences. Each test works on the screen provided by
 * the PlayerScreenTest base, whose list holds "First tone", "Second tone", "Remote track" and
 * "Live radio" in that order. Steps whose results come later are followed by host.settle before
 * they are checked. The failed stream lookup runs against a local HttpServer, so it goes over a
 * real socket.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The first screen's jobs, each started as its user would start it. */
@RunWith(RobolectricTestRunner.class)
public class Audio480787Test extends PlayerScreenTest<Audio480787>
{
	public Audio480787Test()
	{
		super(Audio480787.class);
	}

	@Test
	public void opensExpandedAndSavedThenLoadsTheSavedPlaylist() throws Exception
	{
		// On first start the playlist is expanded to four rows and written to the screen's own
		// file, whose status is then SAVED.
		assertEquals("Morning Tones", screen.getTitle().toString());
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("First tone", text(row(0), android.R.id.text1));
		assertTrue(screen.getFileStreamPath("Audio480787_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio480787_PlaylistManager.getStatus(screen));

		// a second start reads the saved playlist
		File saved = screen.getFileStreamPath("Audio480787_playlist.json");
		// Rewrites the saved first title so that a fresh launch showing "Saved tone" proves the
		// second start reads the file instead of expanding the playlist again.
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("First tone", "Saved tone").getBytes("UTF-8"));
		Audio480787 again = host.launch(Audio480787.class).get();
		RecyclerView loaded = (RecyclerView) again.findViewById(R.id.recycler);
		assertEquals("Saved tone", ((AudioItem) ((PlaylistAdapter) loaded.getAdapter()).getItem(0)).title);
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithItsSpinner()
	{
		// Fetched before the click so its action view can be checked while the refresh runs and
		// after it ends.
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		// The spinner collapses once the work has settled, and the refresh leaves the same four
		// rows.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio480787_PlaylistManager.getStatus(screen));
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void aTapPlaysATrackAndTheControlsFollowThePlayer()
	{
		// Tapping the second row plays it, and the controls switch from play to pause and show its
		// length as m:ss.
		row(1).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Second tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; the player seeks to
		// 12000 ms, which shows as 12 s, "0:12".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		host.settle();
		assertTrue(player().getCurrentPosition() >= 12000);
		assertEquals("0:12", text(screen.getWindow().getDecorView(), R.id.time_current));

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused the current time blinks: its visibility after one 500 ms step differs from
		// its visibility after the next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int blink = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(blink != time.getVisibility());

		// Playing again must leave the time shown, not stuck in the hidden half of the blink.
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		// Next moves from the second row to the third, and two steps back reach the first.
		click(R.id.next);
		assertEquals("Remote track", player().getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("First tone", player().getCurrentItem().title);
		click(R.id.stop);
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveTheSelectionWhileAnotherPlaylistPlays()
	{
		// An empty playlist built here replaces the player's, so the screen's list is no longer
		// the one playing.
		player().setPlaylist(new Playlist.PlaylistBuilder(screen).build());
		// Next selects the first row and previous then wraps to the last; neither starts playback.
		click(R.id.next);
		assertTrue(row(0).isActivated());
		click(R.id.prev);
		assertTrue(row(3).isActivated());
		assertFalse(player().isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu()
	{
		// The indicator turns shuffle on and says so; the menu entry then turns it off on the
		// player's playlist.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylist().playlistMode);

		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The repeat indicator cycles from off to the current track, then to all tracks, changing
		// its icon each time; the menu's off item restores the plain icon.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// The mode is kept under REPEAT_MODE in preferences named after AudioActivity, the same
		// file the other screen's test reads.
		assertEquals("OFF", screen.getSharedPreferences("com.lorradex.acc.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void stopShareAndGoToCurrentTrackFromTheMenu()
	{
		// With nothing playing, going to the current track only shows a toast, and sharing sends
		// the bare app text.
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		menu(R.id.share);
		assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		row(3).performClick();
		host.settle();
		menu(R.id.share);
		// Sharing a live stream adds its uri after the title.
		assertEquals("Listening to Live radio " + item(3).uri,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The menu's stop item stops the stream the tap above started.
		menu(R.id.stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags()
	{
		// Robolectric maps every file descriptor to the key "asset", so an asset opened through a
		// descriptor matches the metadata registered under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
		// Only artist and year are registered, so the album row is expected to be hidden.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		// Item 6 on the asset row opens the info dialog at once, with the title, tags and the
		// asset's description.
		assertTrue(contextItem(0, 6));
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("First tone", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Tone Maker", text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2024", text(info.getWindow().getDecorView(), R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A tone from the app's assets", text(info.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamAfterAnAssetShowsItsServerStatus()
	{
		// The asset's dialog is dismissed first, so the stream's info is shown right after an
		// asset's.
		assertTrue(contextItem(0, 6));
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(contextItem(3, 6));
		Dialog info = ShadowDialog.getLatestDialog();
		// After a blank line the title adds the song the stream's status names, and the status
		// text lists listener counts, room and bitrate.
		assertEquals("Live radio\n\nStub Band - Quiet Song", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The stream is online\nListeners: 0 (0 unique)\nMost listeners at once: 0\nRoom for 100 listeners\nBitrate: 128 kbps",
				text(info.getWindow().getDecorView(), R.id.shoutcast_text));
	}

	@Test
	public void aFailedLookupShowsTheToastAndABadStatusPageIsNotAskedAgain() throws Exception
	{
		// Makes reading the remote track's tags throw, so its info lookup fails with the toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).uri), new IllegalArgumentException());
		assertTrue(contextItem(2, 6));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// the please-wait dialog is gone
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Port 0 lets the system pick a free port; the reply is a page without a body element.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>busy</html>".getBytes());
			exchange.close();
		});
		busy.start();
		// Points the stream at the local server; TrackLoader asks it for /7.html, finds no body
		// element in "<html>busy</html>", sets NO_STATUS_PAGE and returns no result.
		item(3).uri = "http://127.0.0.1:" + busy.getAddress().getPort() + "/stream";
		assertTrue(contextItem(3, 6));
		busy.stop(0);
		// One toast from the remote track and one from the stream.
		assertEquals(2, ShadowToast.shownToastCount());
		// the same stream again: its basic info, without a lookup
		assertTrue(contextItem(3, 6));
		// The server is already stopped, so the unchanged count and the bare "Live radio" title
		// show the stream was not asked again.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Live radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void setsATrackAsNotificationSoundThroughThePermissionFlows()
	{
		// Mounted storage lets the track be copied to the shared folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
		// Refusing WRITE_SETTINGS for this app makes the screen ask for it before anything else.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(contextItem(0, 2));
		// the system settings are asked for first
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// The positive answer opens the system page for that permission, started for a result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result arrives after the permission is allowed, as when the user comes back from the
		// settings page.
		shadowOf(screen).receiveResult(settings, 0, null);
		// then the storage permission
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.answerPermissionRequest(screen, true);
		// Granting storage ends with a default notification sound being set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// Item 3 on the live-stream row is refused with a toast.
		assertTrue(contextItem(3, 3));
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrack()
	{
		// With an artist set, the shared text adds it in parentheses after the title.
		item(0).artist = "Tone Maker";
		assertTrue(contextItem(0, 4));
		assertEquals("Listening to First tone (Tone Maker)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsPlaysAndDeletesARemoteTrack()
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Item 12 is refused on the asset row and accepted on the remote one, which then sits in
		// the cache service.
		assertFalse(contextItem(0, 12));
		assertTrue(contextItem(2, 12));
		assertTrue(cache.isCached(item(2).uri));

		// Items 14, 16, 18 and 17 then drive the player on the cached track: playing it, pausing,
		// going back to position 0 and stopping.
		assertTrue(contextItem(2, 14));
		assertEquals("Remote track", player().getCurrentItem().title);
		assertTrue(contextItem(2, 16));
		assertTrue(player().isPaused());
		assertTrue(contextItem(2, 18));
		assertEquals(0, player().getCurrentPosition());
		assertTrue(contextItem(2, 17));
		assertTrue(player().isStopped());

		// Item 19 takes it out of the cache, and item 11 downloads it again and starts it once
		// cached.
		assertTrue(contextItem(2, 19));
		assertFalse(cache.isCached(item(2).uri));
		// download and play: the track plays once it is in the cache
		assertTrue(contextItem(2, 11));
		assertTrue(cache.isCached(item(2).uri));
		assertTrue(player().isPlaying());
		assertEquals("Remote track", player().getCurrentItem().title);
	}

	@Test
	public void keepsItsTrackInfoAndTitleAcrossARotation()
	{
		assertTrue(contextItem(3, 6));
		// Recreating the activity acts as a rotation; the info dialog must come back owned by the
		// new instance.
		controller.recreate();
		host.settle();
		Audio480787 rotated = controller.get();
		// the rotated screen shows the track info again
		Dialog info = ShadowDialog.getLatestDialog();
		assertSame(rotated, info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Live radio"));
		// Nothing was played, so the new instance shows "No track" and still four rows.
		assertEquals("No track", text(rotated.getWindow().getDecorView(), R.id.track_title));
		assertEquals(4, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
