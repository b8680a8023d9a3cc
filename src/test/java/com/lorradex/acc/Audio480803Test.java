/*
 * Robolectric tests that drive the Audio480803 player screen as its user would, through row taps,
 * control buttons, options-menu items and row context items. They then check the player, the
 * views, toasts, started intents, permission requests and the ringtone settings. The inherited
 * fixture owns the screen, its list, the player and a host whose settle call runs pending work;
 * most steps call settle before asserting so that asynchronous work has finished. Several tests
 * register shadow metadata, change a row's URI or start a local HTTP server before opening track
 * info, because the screen reads them at that moment.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.view.Menu;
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

/** Audio480803's jobs, each started as its user would start it. */
@RunWith(RobolectricTestRunner.class)
public class Audio480803Test extends PlayerScreenTest<Audio480803>
{
	public Audio480803Test()
	{
		super(Audio480803.class);
	}

	/**
	 * Fetches the latest dialog, fails unless it is showing, and returns its decor view for text
	 * lookups. Each call looks the dialog up again, so after a rotation it finds the new one.
	 */
	private View dialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void opensExpandedAndSavedThenLoadsTheSavedPlaylist()
	{
		assertEquals("Night Mix", screen.getTitle().toString());
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Live radio", text(row(3), android.R.id.text1));
		// The first start expands the playlist and writes it to the app's file area, and the
		// manager reports it as saved.
		assertTrue(screen.getFileStreamPath("Audio480803_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio480803_PlaylistManager.readStatus(screen));

		// a second start loads the saved playlist and saves it with the stored modes
		controller.pause().stop().destroy();
		// The old controller is torn down before launching again, so the second instance has to
		// read the stored file. screen still points at the first instance, but readStatus only
		// needs it as a context.
		controller = host.launch(Audio480803.class);
		assertEquals(4, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio480803_PlaylistManager.readStatus(screen));
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithItsSpinner()
	{
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh runs, the item's action view stays expanded as a spinner; settling
		// lets the work finish and collapse it.
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio480803_PlaylistManager.readStatus(screen));
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void aTapPlaysATrackAndTheControlsFollowThePlayer()
	{
		row(0).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("First tone", shown(R.id.track_title));
		assertEquals("0:30", shown(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 9000 ms, which the
		// current-time view shows as 0:09.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 9000, true);
		host.settle();
		assertTrue(player().getCurrentPosition() >= 9000);
		assertEquals("0:09", shown(R.id.time_current));

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current-time view toggles visibility on a timer. Its state after one
		// 500 ms step must differ from its state after the next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int blink = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(blink != time.getVisibility());

		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Second tone", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("First tone", player().getCurrentItem().title);
		click(R.id.stop);
		assertTrue(player().isStopped());
		// Stopping clears the track title to an empty string.
		assertEquals("", shown(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveTheSelectionWhileThePlayerHasAnotherPlaylist()
	{
		// The player is given a different one-track playlist, so the buttons move only the list's
		// selection. From the first row, prev wraps to row 3 and next wraps back to row 0, and
		// nothing starts playing.
		player().setPlaylist(new Playlist.PlaylistBuilder(screen).addTracks(new String[] { "other.mp3" }, new String[] { "Other" },
				new String[] { "" }, new String[] { "asset" }).build());
		click(R.id.prev);
		assertTrue(row(3).isActivated());
		click(R.id.next);
		assertTrue(row(0).isActivated());
		assertFalse(player().isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu()
	{
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
		Menu options = shadowOf(screen).getOptionsMenu();
		// The checked states are only brought up to date when onPrepareOptionsMenu runs, so the
		// test calls it before reading them.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylist().playlistMode);

		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// The first click gives repeat-one, and two more clicks bring the indicator to off.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		// The chosen repeat mode is stored as its enum name under REPEAT_MODE in the shared
		// preferences named below.
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.lorradex.acc.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void stopShareAndGoToCurrentTrackFromTheMenu()
	{
		menu(R.id.goto_current_track);
		// With nothing playing, going to the current track only shows a toast, and sharing sends
		// the plain "Listening to Audio" text.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		menu(R.id.share);
		assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		row(3).performClick();
		host.settle();
		menu(R.id.share);
		// A live stream is shared as its title followed by its URI.
		assertEquals("Listening to Live radio " + item(3).uri,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags()
	{
		// Every file descriptor maps to the key "asset", so a source built from any descriptor
		// finds the album registered here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Tones");
		assertTrue(contextItem(1, 6));
		assertEquals("Second tone", text(dialog(), R.id.title_text));
		assertEquals("Night Tones", text(dialog(), R.id.album_text));
		// The artist view is hidden because no artist tag was registered for the asset.
		assertEquals(View.GONE, dialog().findViewById(R.id.artist_text).getVisibility());
		answer(AlertDialog.BUTTON_POSITIVE);

		// The remote row is looked up by a source built from its URI, so its tags are registered
		// under that source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Band");
		assertTrue(contextItem(2, 6));
		assertEquals("Remote track", text(dialog(), R.id.title_text));
		assertEquals("Web Band", text(dialog(), R.id.artist_text));
		assertEquals("A file downloaded from the web server", text(dialog(), R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus()
	{
		assertTrue(contextItem(3, 6));
		assertEquals("Live radio\n\nStub Band - Quiet Song", text(dialog(), R.id.title_text));
		assertEquals("The stream is online\nListeners: 0 (0 unique)\nMost listeners at once: 0\nRoom for 100 listeners\nBitrate: 128 kbps",
				text(dialog(), R.id.shoutcast_text));
	}

	@Test
	public void aStreamWithoutAStatusPageToastsOnceThenShowsItsBasicInfo() throws Exception
	{
		// Binding to port 0 picks a free port. The handler answers every path with the two-byte
		// body "ok", which is not a stream status page.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		plain.start();
		// The live row now points at this server, so the next lookup reads its reply.
		item(3).uri = "http://127.0.0.1:" + plain.getAddress().getPort() + "/stream";
		assertTrue(contextItem(3, 6));
		// The server is stopped before the retry, so any second lookup would fail.
		plain.stop(0);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		assertTrue(contextItem(3, 6));
		// The toast count stays at 1, so the retry raises no new failure toast even though the
		// server is gone. The dialog shows the stream's name alone with the status section hidden.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Live radio", text(dialog(), R.id.title_text));
		assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsTracksAsSoundsThroughThePermissionFlows()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
		// With the write-settings app op refused, the screen asks for the system settings first
		// and only then for the storage permission.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(contextItem(0, 2));
		// the system settings are asked for first
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings intent targets this app's package through a package: URI.
		assertEquals("package:com.lorradex.acc", settings.getDataString());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Delivering the activity result after allowing the op moves the flow on to the storage
		// request, whose request code matches the item picked.
		shadowOf(screen).receiveResult(settings, 0, null);
		// then the storage permission
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.answerPermissionRequest(screen, true);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// with both granted, a ringtone is set at once
		assertTrue(contextItem(1, 1));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertTrue(contextItem(3, 3));
		// A live stream is refused as a sound with a toast rather than being saved.
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDeniedStoragePermissionAfterItsRationaleSetsNothingUntilItIsAllowed()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With a rationale due, the screen first shows its own explanation dialog before the
		// system request.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertTrue(contextItem(0, 3));
		assertEquals("To set a track as a sound, the app saves it to your device's storage. Allow it?",
				text(dialog(), android.R.id.message));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.answerPermissionRequest(screen, false);
		// A denied request leaves the alarm sound unset, and the next pick asks again.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// asked again, the user allows it
		assertTrue(contextItem(0, 3));
		answer(AlertDialog.BUTTON_POSITIVE);
		host.answerPermissionRequest(screen, true);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrack()
	{
		item(0).album = "Night Tones";
		item(0).year = "2024";
		assertTrue(contextItem(0, 4));
		// Album and year are appended in parentheses after the title, as in "First tone (Night
		// Tones, 2024)".
		assertEquals("Listening to First tone (Night Tones, 2024)",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsPlaysAndDeletesARemoteTrack()
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The asset row does not handle the download item and returns false, while the remote row
		// does and ends up in the cache.
		assertFalse(contextItem(1, 12));
		assertTrue(contextItem(2, 12));
		assertTrue(cache.isCached(item(2).uri));

		assertTrue(contextItem(2, 14));
		assertEquals("Remote track", player().getCurrentItem().title);
		// The assertions that follow expect item 14 to play the remote row, 16 to pause it, 18 to
		// return to position 0 and 17 to stop it.
		assertTrue(contextItem(2, 16));
		assertTrue(player().isPaused());
		assertTrue(contextItem(2, 18));
		assertEquals(0, player().getCurrentPosition());
		assertTrue(contextItem(2, 17));
		assertTrue(player().isStopped());

		// Item 19 removes the cached copy, and item 11 downloads it again and starts playing it.
		assertTrue(contextItem(2, 19));
		assertFalse(cache.isCached(item(2).uri));
		assertTrue(contextItem(2, 11));
		assertTrue(cache.isCached(item(2).uri));
		assertTrue(player().isPlaying());
		assertEquals("Remote track", player().getCurrentItem().title);
	}

	@Test
	public void keepsItsTrackInfoAndPlayingTrackAcrossARotation()
	{
		row(1).performClick();
		host.settle();
		assertTrue(contextItem(3, 6));
		// Recreating the activity acts as a rotation, and settling lets the new instance restore
		// its state.
		controller.recreate();
		host.settle();
		Audio480803 rotated = controller.get();
		// the rotated screen shows the track info again
		assertSame(rotated, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Live radio\n\nStub Band - Quiet Song", text(dialog(), R.id.title_text));
		assertEquals("Second tone", text(rotated.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
		// The inherited row helper reads from list, so list must be pointed at the new screen's
		// recycler before row is used again.
		list = (RecyclerView) rotated.findViewById(R.id.recycler);
		assertTrue(row(1).isActivated());
	}
}
