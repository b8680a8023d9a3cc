/*
 * Drives the Audio480793 screen under Robolectric as its user would: taps on rows, control
 * buttons, options menu items and row context menu items, then checks the player, views, dialogs,
 * toasts, started intents and stored data. Beyond the jobs the first screen's test covers, it
 * checks the storage rationale dialog, the ringtone item depending on a phone, a remote file's
 * tags and cancelling a queued download. allowWriteSettings switches the WRITE_SETTINGS app-op so
 * tests can make the screen ask for it and then grant it. Steps whose results come later are
 * followed by host.settle before they are checked.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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

import java.net.InetSocketAddress;
import java.time.Duration;

/** The second screen's jobs, each started as its user would start it. */
@RunWith(RobolectricTestRunner.class)
public class Audio480793Test extends PlayerScreenTest<Audio480793>
{
	public Audio480793Test()
	{
		super(Audio480793.class);
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED makes the screen
	 * ask for the permission and MODE_ALLOWED acts as a user who granted it.
	 */
	private void allowWriteSettings(int mode)
	{
		screen.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				screen.getPackageName(), mode);
	}

	@Test
	public void opensExpandsAndSavesItsPlaylist()
	{
		// On first start the list is expanded to four rows, saved to the screen's own file and
		// marked SAVED.
		assertEquals("Evening Tones", screen.getTitle().toString());
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Live radio", text(row(3), android.R.id.text1));
		assertTrue(screen.getFileStreamPath("Audio480793_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio480793_PlaylistManager.getStatus(screen));
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithItsSpinner()
	{
		// Fetched before the click so the spinner can be checked during the refresh and after it.
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		// The spinner is gone once the work has settled, and the four rows are still there.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void aTapPlaysATrackAndTheControlsFollowThePlayer()
	{
		// Tapping the second row plays it; the controls show its title and its length as m:ss and
		// swap play for pause.
		row(1).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Second tone", shown(R.id.track_title));
		assertEquals("0:30", shown(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// the seek bar follows the player each second, and moves it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds on the main looper move the shown time to 2000 ms, "0:02".
		assertEquals("0:02", shown(R.id.time_current));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A direct call with fromUser true acts as a drag to 12000 ms; the player seeks there and
		// the time reads "0:12".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		host.settle();
		assertTrue(player().getCurrentPosition() >= 12000);
		assertEquals("0:12", shown(R.id.time_current));

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused the time blinks: the visibility sampled after one 500 ms step differs from
		// the one after the next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int blink = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(blink != time.getVisibility());

		// Playing again must leave the time shown whatever half of the blink it was in.
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		// Next goes from the second row to the third, and two steps back land on the first.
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
	public void nextAndPreviousMoveTheSelectionWhileThePlayerHoldsAnotherList()
	{
		// The player gets an empty playlist built here, so it no longer plays the screen's list.
		player().setPlaylist(new Playlist.PlaylistBuilder(screen).build());
		// Next then only selects the first row, and previous wraps to the last, with nothing
		// started.
		click(R.id.next);
		assertTrue(row(0).isActivated());
		click(R.id.prev);
		assertTrue(row(3).isActivated());
		assertFalse(player().isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu()
	{
		// The indicator turns shuffle on with a toast; the menu entry turns it off on the player's
		// playlist.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylist().playlistMode);

		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// Each tap on the repeat indicator moves off, current track, all tracks and swaps its
		// icon; the menu's off item restores the plain icon.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// Stored under REPEAT_MODE in the preferences named after AudioActivity, the same file the
		// first screen's test reads.
		assertEquals("OFF", screen.getSharedPreferences("com.lorradex.acc.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void stopShareAndGoToCurrentTrackFromTheMenu()
	{
		// Nothing plays yet: going to the current track shows a toast and sharing sends the bare
		// app text.
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		menu(R.id.share);
		assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		row(3).performClick();
		host.settle();
		menu(R.id.share);
		// Once the stream plays, the shared text adds its uri after the title.
		assertEquals("Listening to Live radio " + item(3).uri,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The menu's stop item stops that stream.
		menu(R.id.stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void trackInfoOfAnAssetAndARemoteFileShowsTheirTags()
	{
		// Every file descriptor becomes the key "asset" in Robolectric, so the asset opened
		// through one matches the artist registered below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		// The album is registered under the remote track's uri, so its dialog shows the album and
		// hides the missing artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");

		assertTrue(contextItem(0, 6));
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("First tone", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		// No album was given for the asset, so that row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A tone from the app's assets", text(info, R.id.description_text));

		// Dismissed so that the latest dialog afterwards is the remote track's.
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(contextItem(2, 6));
		info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Remote track", text(info, R.id.title_text));
		assertEquals("Far Away", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus()
	{
		// Item 6 on the stream row opens the info dialog once the status is read.
		assertTrue(contextItem(3, 6));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The title ends with the song the stream's status names; the status text lists listener
		// counts, room and bitrate.
		assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).endsWith("Stub Band - Quiet Song"));
		assertEquals("The stream is online\nListeners: 0 (0 unique)\nMost listeners at once: 0\nRoom for 100 listeners\nBitrate: 128 kbps",
				text(info.getWindow().getDecorView(), R.id.shoutcast_text));
	}

	@Test
	public void aFailedLookupShowsTheToastAndAStreamWithoutStatusPageIsNotAskedAgain() throws Exception
	{
		// Reading the remote track's tags throws, so its lookup fails with the toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).uri), new IllegalArgumentException());
		assertTrue(contextItem(2, 6));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// the please-wait dialog is gone
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a server that answers without a status page
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Length -1 sends headers and no body, so TrackLoader reads an empty page from /7.html,
		// finds no body element, sets NO_STATUS_PAGE and returns no result.
		plain.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		plain.start();
		// Port 0 let the system pick the server's port, which the stream uri now points at.
		item(3).uri = "http://127.0.0.1:" + plain.getAddress().getPort() + "/stream";
		assertTrue(contextItem(3, 6));
		plain.stop(0);
		// One toast from the remote track, one from the stream.
		assertEquals(2, ShadowToast.shownToastCount());
		// the same stream again: its basic info, without a lookup
		assertTrue(contextItem(3, 6));
		// The server is stopped, so an unchanged count and the bare "Live radio" title show no
		// second lookup was made.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Live radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void setsATrackAsNotificationSoundThroughThePermissionFlows()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage allows the copy; refusing WRITE_SETTINGS makes the screen ask for it
		// first.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		assertTrue(contextItem(0, 2));
		// the system settings are asked for first
		answer(AlertDialog.BUTTON_POSITIVE);
		// The positive answer starts the system page for that permission for a result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The result comes back after the permission is allowed, as after a visit to that page.
		shadowOf(screen).receiveResult(settings, 0, null);
		// then the storage permission
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.answerPermissionRequest(screen, true);
		// Once storage is granted a default notification sound is set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// Item 3 on the live-stream row is refused with a toast.
		assertTrue(contextItem(3, 3));
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void explainsTheStoragePermissionBeforeAskingForIt()
	{
		// With the rationale flag set for storage, the screen explains first; the positive answer
		// then asks with code 3, the id of the chosen item.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertTrue(contextItem(1, 3));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void offersTheRingtoneOnlyWithAPhoneAndSharesATrack()
	{
		// The ringtone item is on the row menu with a phone and gone once the phone type is none.
		assertNotNull(rowItem(0, 1));
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(rowItem(0, 1));

		item(0).artist = "Tone Maker";
		// With an artist set, the shared text adds it in parentheses after the title.
		assertTrue(contextItem(0, 4));
		assertEquals("Listening to First tone (Tone Maker)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsPlaysAndDeletesARemoteTrack()
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Item 12 is refused on the asset row.
		assertFalse(contextItem(0, 12));
		// a download can be cancelled while it waits
		screen.onContextItemSelected(rowItem(2, 12));
		screen.onContextItemSelected(rowItem(2, 13));
		java.util.List<Intent> started = shadowOf(host.app).getAllStartedServices();
		assertEquals("com.lorradex.acc.FileDownloader.action.CANCEL", started.get(started.size() - 1).getAction());
		// After settling, item 12 still downloads the remote track into the cache.
		host.settle();
		assertTrue(contextItem(2, 12));
		assertTrue(cache.isCached(item(2).uri));

		// Items 14, 16, 18 and 17 then play, pause, rewind to 0 and stop the cached track.
		assertTrue(contextItem(2, 14));
		assertEquals("Remote track", player().getCurrentItem().title);
		assertTrue(contextItem(2, 16));
		assertTrue(player().isPaused());
		assertTrue(contextItem(2, 18));
		assertEquals(0, player().getCurrentPosition());
		assertTrue(contextItem(2, 17));
		assertTrue(player().isStopped());

		// Item 19 takes it out of the cache; item 11 downloads it again and plays it once cached.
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
		// Recreating the activity acts as a rotation; the stream's info dialog must show again.
		controller.recreate();
		host.settle();
		Audio480793 rotated = controller.get();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Live radio"));
		// Nothing was played, so the new instance shows "No track" and keeps its four rows.
		assertEquals("No track", text(rotated.getWindow().getDecorView(), R.id.track_title));
		assertEquals(4, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
