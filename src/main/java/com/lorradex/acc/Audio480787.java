/*
 * Shows one fixed playlist of audio tracks as a list, with play, pause, seek, previous, next,
 * shuffle and repeat controls. Playback runs through a bound AudioService, and a bound
 * AudioCacheService handles track downloads. For a plain list the playlist is built straight from
 * resource arrays; for an expandable list a playlist manager service loads, expands and saves it
 * and reports back through local broadcasts that PlaylistManagerReceiver handles. The activity and
 * the audio service share one Playlist object whenever the two match, so the current index, modes
 * and player state stay in step. Service bindings and broadcast receivers are set up in onStart
 * and torn down in onStop.
 */
package com.lorradex.acc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen that extends the app's base activity. It is the click listener for the control
 * buttons and the row-click and row-context-menu listener passed to the PlaylistAdapter it creates
 * in refreshList.
 */
public class Audio480787
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnRowClickListener,
			PlaylistAdapter.OnRowContextMenuListener
{
	private static boolean initialized = true;

	int appNameResId = -1;
	/**
	 * Tint for the play, pause, previous and next buttons, the time texts, the title, and the
	 * active shuffle or repeat indicator. applyThemeColors replaces it when a toolbar theme or a
	 * swatch color is available; otherwise this initial value stays in use.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for an inactive shuffle or repeat indicator. applyThemeColors derives it from the
	 * toolbar theme, or copies primaryColor when there is no theme.
	 */
	private int secondaryColor = -536870913;
	private int toolbarColor;

	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time while a connection is still pending. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private final Handler handler = new Handler();

	/**
	 * The runnable flips the current-time view between visible and invisible each time it runs,
	 * using timeBlinkOn as the next state. startTimeBlink and stopTimeBlink drive it while
	 * playback of this playlist is paused.
	 */
	private BlinkController timeBlinkTask = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is looked up lazily in setCurrentTimeText and cleared by no one
			// else, so it can still be null before the first time update.
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	private boolean timeBlinkOn = false;

	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the row context
	 * menu. onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private Playlist playlist;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private StatusListener cacheStatusListener;
	private CacheSyncTask cacheSyncTask;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	/**
	 * Runs when the AudioService binding completes. It fills the controls and reconciles which
	 * Playlist object the activity and the service share, then starts any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			// The reference taken from the binder may be null; the code below checks audioService
			// before using it.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Fill in the UI
			updateControls();
			// When the service is already paused on this playlist, for example after the screen
			// returns to the foreground, the time display starts blinking again.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service playlist that is non-empty but does not match this one is left in
				// place; the activity keeps its own copy and the service keeps playing its own
				// list.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {

					// Audio service has its own copy of this playlist
					boolean samePlaylist = playlist.matches(audioPlaylist);
					if (samePlaylist) {
						// Adopting the service's instance means the list rows, the current index
						// and the player state all come from the object the service is actually
						// playing.
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else {
					// Put this playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// A track index from the launch intent wins over the generic pending flag. Both
				// are cleared here, so auto-play happens once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. cacheServiceBound is also set from bindService's return
	 * value in onStart, and this callback confirms it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// The shared cache file name is set before loadAndMerge is given this activity's own
			// cache file name; the two calls are kept in that order.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio480787_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheStatusListener = null;
		}
	};

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Handles the audio service's local broadcasts. Every broadcast is ignored unless the service
	 * is playing a playlist that matches this one, so playback started from another screen does
	 * not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.lorradex.acc.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.lorradex.acc.extra.STATE");
				intent.getIntExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);

				// stateName must name a PlaybackState constant. A missing or unknown extra makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// While a track is preparing, the pause button is already shown and the seek
					// bar and time restart from zero, so a new track never shows the old position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The title is blanked only when it shows something other than the no-track
					// placeholder, such as a track name or an error; the placeholder itself is
					// left as it is.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the rows, so each row's play-state indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorradex.acc.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null) {
					// The position uses the same units as the duration that updateControls gives
					// to setMax, so it maps straight onto the bar.
					int seekPos = intent.getIntExtra(
							"com.lorradex.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.lorradex.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.lorradex.acc.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder. A non-empty text sent
				// while the service is stopped blanks a shown title instead of replacing it.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.lorradex.acc.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lorradex.acc.broadcast.ERROR".equals(action))
			{
				// Errors reuse the title line, and statusText then holds the message so it
				// survives recreation.
				String errorMessage = intent.getStringExtra("com.lorradex.acc.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests. A loaded or
	 * expanded playlist replaces the field, gets the user's saved repeat and shuffle modes, is
	 * merged into the audio service, and is shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is computed before the field is replaced. It is true when the
				// service has no playlist or holds one matching the old list, and in that case the
				// service is given the new object below.
				boolean samePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				// Modes come from the preferences, not from the loaded file, so a file saved
				// earlier cannot undo the user's latest shuffle or repeat choice.
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.PlaylistMode playlistMode =
						getShuffleMode();

				Playlist loadedPlaylist = Audio480787_PlaylistManager.
						getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					mergePlaylist(playlist);

					refreshList();
					refreshIndicators();
					// A track-info request restored across recreation waits in onPrepareDialog
					// until a playlist exists; showing dialog 3 again now starts that lookup.
					if (pendingTrackItem != null && trackInfoTask == null) {
						showDialog(3);
					}

					// The loaded playlist is written back right away so the file carries the
					// current modes.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
				}
			}
			else if ("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist isn't loaded, create a new one
				expandPlaylist();
			}
			else if ("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.PlaylistMode playlistMode =
						getShuffleMode();

				Playlist loadedPlaylist = Audio480787_PlaylistManager.
						getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					mergePlaylist(playlist);

					refreshList();
					refreshIndicators();
					if (pendingTrackItem != null && trackInfoTask == null) {
						showDialog(3);
					}

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stopped whether or not a playlist arrived, so the refresh spinner never stays on
				// after an expansion finishes.
				stopRefreshAnimation();
			}
			else if ("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra uses the shared PlaylistManager key, not this activity's action
				// prefix. valueOf throws on a name that is not a PlaylistStatus constant. Of the
				// three statuses, only ERROR_EXPANDING has visible effect: it ends the refresh
				// animation.
				String status = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions; neither result changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorradex.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lorradex.acc.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Static helper that checks through the activity's cache service. It returns false with no
	 * service or an empty path; otherwise it maps the track path with getFilePath and reports
	 * whether that local file exists.
	 */
	private static boolean hasCachedFile(Audio480787 activity,
			String filePath)
	{
		if (activity.audioCacheService == null ||
				filePath == null || filePath.length() == 0) {

			return false;
		}

		String cacheFilename = activity.audioCacheService.getFilePath(filePath);
		File cacheFile = new File(cacheFilename);
		return cacheFile.exists();
	}

	/**
	 * Sync the cache/playlist status
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be set before execute; doInBackground and onPostExecute read everything through it.
		 */
		Audio480787 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;
			// Without both a playlist and the cache service there is nothing to reconcile, and the
			// result stays false.
			if (activity.playlist == null ||
					activity.audioCacheService == null) {

				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			else {
				// Both preferences are read once per run, so toggling them mid-run has no effect
				// until the next run.
				boolean checkFileExists = CachePreferences.isFileCheckEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// Set the status of items in playlist
				if (activity.audioService != null) {
					// When the service plays another list, currentItem becomes the empty item, so
					// no row counts as playing below.
					boolean samePlaylist = activity.playlist.matches(
							activity.audioService.getPlaylist());

					// Currently playing item
					AudioItem currentItem = samePlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					// isCancelled is tested on each pass, so cancel(true) from onStop ends the
					// loop early and the partial result is then dropped.
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String filePath = item.uri;
						boolean playing = item.isSameAs(currentItem);

						if (activity.audioCacheService.isTracked(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.
									getCacheItem(filePath);

							// A downloaded record keeps its flag only when the file check is
							// enabled and the cached file exists; in every other case the flag is
							// cleared.
							if (cacheItem.downloaded) {
								if (!checkFileExists ||
										!hasCachedFile(activity, cacheItem.filePath)) {

									// Should be downloaded but file is missing,
									// remove from cache
									activity.audioCacheService.setDownloaded(
											filePath, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (checkFileExists && hasCachedFile(activity,
										cacheItem.filePath)) {

									activity.audioCacheService.setDownloaded(
											filePath, true);
								}
								else {
									activity.audioCacheService.setStatus(
											filePath, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							// Queued downloads
							CacheItem.CacheState state = cacheItem.state;
							// A queued record is restarted only when auto-download is enabled and
							// the item is downloadable and not a live stream.
							if (autoDownload &&
									state == CacheItem.CacheState.QUEUED) {

								// Should be downloading - start the download
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.audioCacheService.download(
											item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {

								if (!samePlaylist || !playing) {
									activity.audioCacheService.setStatus(
											filePath, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// Currently playing
						if (samePlaylist && playing) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(
											filePath, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(
											filePath, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(
										filePath, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else {
					// Audio Service is not available
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String filePath = item.uri;
						if (activity.audioCacheService.isTracked(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.
									getCacheItem(filePath);

							if (cacheItem.downloaded) {
								if (!checkFileExists ||
										!hasCachedFile(activity, cacheItem.filePath)) {

									// Should be downloaded but file is missing,
									// remove from cache
									activity.audioCacheService.setDownloaded(
											filePath, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (checkFileExists &&
										hasCachedFile(activity, cacheItem.filePath)) {

									activity.audioCacheService.setDownloaded(
											filePath, true);
								}
								else {
									activity.audioCacheService.setStatus(
											filePath, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The task always returns a Boolean, so the unboxing here does not meet null.
			boolean updated = (Boolean)result;
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Expand the playlist, then save it
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.lorradex.acc.Audio480787.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio480787_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Audio480787/playlist_911797_739462_480787";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The placeholder must be set before startService, because the manager works on its
		// current playlist when the EXPAND intent arrives.
		Audio480787_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio480787_track_files);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio480787_track_titles);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio480787_track_descriptions);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio480787_track_types);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME",
				"Audio480787_playlist.json");

		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// If the options menu does not exist yet, the animation is deferred through
		// progressWhenReady.
		startRefreshAnimation();
	}

	/**
	 * Load the playlist from local file
	 * 
	 * @param maxAgeMillis
	 *		Maximum age that the file can be
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.lorradex.acc.Audio480787.PlaylistManager.action.LOAD",
				null,
				this,
				Audio480787_PlaylistManager.class);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME",
				"Audio480787_playlist.json");
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * When true, the first track starts as soon as both the playlist and the service are
	 * available; it is cleared after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra; -1 means no auto-play.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	private boolean playlistExpandable;

	/**
	 * refreshMenuItem exists only when needRefreshAction is set. progressWhenReady remembers an
	 * animation that was requested before the menu was created, and onCreateOptionsMenu replays
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean progressWhenReady;

	/**
	 * The text last put on the title line. It is saved across recreation and compared against the
	 * no-track placeholder to decide whether later updates may overwrite it.
	 */
	private String statusText;

	// Track information
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * trackInfoView is inflated by onCreateDialog for dialog 2. pendingTrackItem is the item whose
	 * info is being fetched, and it is parcelled across recreation. trackInfoTask is the running
	 * fetch, which the progress dialog can cancel.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	/**
	 * volatile, so a value written from another thread is seen by the main-thread reads in
	 * isNewStreamUrl and onSaveInstanceState.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * Turns an item and an optional stream metadata result into the track-info fields. With a
	 * result whose song title is "Song A" for item "Radio", the title becomes "Radio", two line
	 * breaks, then "Song A", and the stream block lists status, listeners, peak, max and bitrate.
	 * Artist, album and year are always cleared, and the description comes from the item.
	 */
	private void populateTrackInfo(AudioItem item, ItemResult result)
	{
		String lineBreak = System.getProperty("line.separator");
		StringBuilder builder;
		// Both null and the empty result mean no stream metadata, so only the item title is used
		// and the stream section stays empty, which hides it in the dialog.
		if (result == null || result == ItemResult.empty()) {
			// The track is not Shoutcast, or we could not get the metadata
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineBreak + lineBreak +
						result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			builder = new StringBuilder();
			// A non-zero status selects the online text; zero selects offline.
			builder.append(getString(result.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(lineBreak);
			builder.append(getString(
					R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
			builder.append(lineBreak);
			builder.append(getString(
					R.string.metadata_peak_listeners, result.peakListeners));
			builder.append(lineBreak);
			builder.append(getString(
					R.string.metadata_max_listeners, result.maxListeners));
			builder.append(lineBreak);
			builder.append(getString(
					R.string.metadata_bitrate, result.bitrate));

			trackInfoShoutcast = builder.toString();
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup completes. The request is cleared first so a late cancel of the
	 * progress dialog does nothing. The dialog work is posted to the handler so it runs on the
	 * main thread whichever thread called.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result)
	{
		clearTrackInfoRequest();
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) runs onPrepareDialog afresh and starts a new lookup.
					removeDialog(3);

					populateTrackInfo(item, result);

					// Show track info
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStreamUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: a later cancel of the progress dialog no longer affects it.
	 */
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	private boolean isNewStreamUrl(String url)
	{
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * If the refresh menu item exists it is expanded now; otherwise progressWhenReady makes
	 * onCreateOptionsMenu start the animation once the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		progressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The view is looked up again whenever the cached reference is null, so clearing it elsewhere
	 * is enough to pick up a re-inflated layout.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startTimeBlink()
	{
		if (timeBlinkTask != null) {
			timeBlinkTask.start();
		}
	}

	/**
	 * The view is forced visible on stop, so a blink stopped in its hidden phase does not leave
	 * the time invisible. Nothing happens until currentTimeView has been found.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinkTask != null && currentTimeView != null) {
			timeBlinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Text of the Now Playing or Status message
	 */
	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view cannot be found, so the text is still saved
		// and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the service is known, this activity has a playlist, and that playlist matches
	 * the one the service holds.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	// Update the play/pause buttons
	private void updatePlayPauseButtons(boolean audioPlaying)
	{
		// Exactly one of the two buttons is visible. Pause shows only when audio is playing and it
		// is this playlist; for example, playing another screen's list shows play here.
		boolean showPause = (audioPlaying && isPlayingThisPlaylist());

		// Update play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Update pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the control strip from the service. The seek bar is looked up afresh each time and
	 * enabled only while the service holds this playlist. Its max is the track duration, the title
	 * is replaced only when it is empty or the placeholder, and the position and total times are
	 * refreshed. With no matching service the strip resets to zeros and the no-track text.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null || statusText == null || 
							statusText.equals(getString(R.string.no_track))) {

						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update current seek position
					int seekPos = audioService.getCurrentPosition();
					// -1 means the service has no position, which shows as 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update duration
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// While playing, progressUpdater keeps the bar moving once a second, because
					// position broadcasts go unheard while this activity is stopped.
					if (audioService.isPlaying()) {
						// Keep the seekbar moving when returning from background
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. Only user drags are sent to
				// the service, and only while it plays this playlist; the time text follows the
				// drag in every case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Seekbar should be disabled
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// recyclerView is set in onCreate before any path that reaches here, so it is used
				// without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refreshes the bar and time, then reposts itself every 1000 ms while the service is playing;
	 * pausing or stopping ends the cycle.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						// Valid seek position, update progress bar and time
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						// Not playing, reset progress bar and time
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Keep updating while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * The playlist must be set as the manager's current one before the SAVE intent is sent,
	 * because the manager saves whatever it holds at that moment.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.lorradex.acc.Audio480787.PlaylistManager.action.SAVE",
				null,
				this,
				Audio480787_PlaylistManager.class);

		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME",
				"Audio480787_playlist.json");
		Audio480787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the list adapter on first use and afterwards only swaps its playlist. It restores
	 * the scroll position saved by savePlaybackState, then runs any pending auto-play once the
	 * service is known.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio480787));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The row saved under listIndex, or 0 when nothing is saved; this uses the activity's
			// own preferences, not the shared audio preferences.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so auto-play starts when the service is stopped, or
				// when it is paused on a different playlist. A pause on this same playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the control strip and list, restores saved state, then either starts a load or
	 * expansion through the playlist manager or builds the playlist directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio480787_activity_title);

		// Inflate music control elements
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = Labels.getDefaultLabel(this);
		}

		// Restore activity state if needed
		boolean retainingTrackInfo = false;
		// Keys here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			retainingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = retainingTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup also counts as retaining track info, so the playlist is reloaded
			// with a max age of 0 rather than 24 hours.
			if (pendingTrackItem != null) {
				retainingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist;
		// otherwise a new request starts here, or the playlist is built directly.
		if (!Audio480787_PlaylistManager.isLoadingOrExpanding(this)) {

			// Create a new playlist
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio480787_track_types,
					R.array.Audio480787_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				if (retainingTrackInfo) {
					loadPlaylistFromFile(0);
				}
				else {
					// Load the playlist from local file
					long maxAge = 86400000L; // 24 hours
					loadPlaylistFromFile(maxAge);
				}
			}
			else {
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays, with no manager round trip and no saved file.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.path = "Audio480787/playlist_911797_739462_480787";
				builder = builder.addTracks(
						this,
						R.array.Audio480787_track_files,
						R.array.Audio480787_track_titles,
						R.array.Audio480787_track_descriptions,
						R.array.Audio480787_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}
		else {
			// On a fresh start, expandability is recomputed so the refresh action appears; after
			// recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio480787_track_types,
						R.array.Audio480787_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio480787_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Class names of the screens this activity may return to, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Pins the share action to the toolbar when enabled. It keeps the refresh item only for
	 * expandable lists and starts any refresh animation that was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Find the refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			// Not an expandable list - no need to refresh
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the current shuffle and repeat choices in their submenus each time the menu opens.
	 * Any mode other than SEQUENTIAL checks shuffle-on; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks repeat-off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle
		MenuItem shuffleOptionsItem = menu.
				findItem(R.id.shuffle_mode);
		if (shuffleOptionsItem != null) {
			SubMenu subMenu = shuffleOptionsItem.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem = null;

				int shuffleMenuItemID = R.id.shuffle_mode_off;
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					shuffleMenuItemID = R.id.shuffle_mode_off;
				}
				else {
					shuffleMenuItemID = R.id.shuffle_mode_on;
				}

				selectedItem = subMenu.findItem(shuffleMenuItemID);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		// Repeat
		MenuItem repeatOptionsItem = menu.
				findItem(R.id.repeat_mode);
		if (repeatOptionsItem != null) {
			SubMenu subMenu = repeatOptionsItem.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem = null;

				int repeatMenuItemID = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						repeatMenuItemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				selectedItem = subMenu.findItem(repeatMenuItemID);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true. The shuffle items leave handled false, so after changing the
	 * mode they also reach the base class handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int menuItemId = item.getItemId();
		switch (menuItemId)
		{
			case R.id.stop:
				if (audioService != null) {
					// The stop action and service class come from the bound service instance, so
					// the intent targets the service actually in use.
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Audio480787.this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio480787.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// Example: playing "Song" with a shareable URL gives the listening-to text for
				// "Song", a space, then the URL. With no track and no selection, the text names
				// the app label instead.
				String shareStatus = "";

				if (audioService != null &&
						audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {

						shareStatus = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl()) {
						if (shareStatus.length() > 0) {
							shareStatus += " ";
						}
						shareStatus += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Currently selected item
					shareStatus = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareStatus.length() == 0) {
					shareStatus = getString(R.string.listening_to,
							Labels.getLabel(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareStatus);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position and player state are saved before the list is rebuilt, so
				// refreshList can return to the same row.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The stored preference wins, defaulting to OFF. The playlist, the service or OFF are used
	 * only if the preferences object is null. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			String repeatModeName = sp.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
	 * key.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			String playlistModeName = sp.getString(
					"PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistMode.valueOf(playlistModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playlistMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			}
			else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Repeat and shuffle are kept in this named file, apart from the activity's own preferences
	 * that hold the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(
				"com.lorradex.acc.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE keeps the
	 * current icon and uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode modeParam)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (modeParam) {
				case SEQUENTIAL:
					imageButton.
							setImageDrawable(getResources().
									getDrawable(
											R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					imageButton.
							setImageDrawable(getResources().
									getDrawable(
											R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
	 * uses the inactive tint. The colorPrimary filter set for ALL_TRACKS is replaced by the tint
	 * applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode modeParam)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (modeParam) {
				case OFF:
					imageView.setImageDrawable(getResources().
							getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().
							getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().
							getDrawable(
									R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(
							this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					imageView.setImageDrawable(getResources().
							getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void refreshIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's copy, updates the
	 * indicator, and stores the preference. Turning shuffle on reshuffles this playlist; the
	 * service's copy is reshuffled only when hasSameOrder reports that its order differs from this
	 * one.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleModeParam,
			String toastMessage)
	{
		if (playlist != null) {
			playlist.playlistMode = shuffleModeParam;
			if (shuffleModeParam == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.playlistMode = shuffleModeParam;
			if (shuffleModeParam == Playlist.PlaylistMode.SHUFFLE) {
				// Generate a new shuffle order if playlist is not same
				boolean forceNewShuffleList = true;

				if (playlist != null) {
					forceNewShuffleList = !audioPlaylist.hasSameOrder(playlist);
				}
				if (forceNewShuffleList) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleModeParam);

		// Save preference
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleModeParam.name());
				// commit writes synchronously, so getShuffleMode reads the new value on the next
				// call.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the service through its setter and this playlist directly, then the indicator and
	 * the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatModeParam,
			String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatModeParam);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatModeParam;
		}

		updateRepeatIndicator(repeatModeParam);

		// Save preference
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatModeParam.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * From API 23 writing system settings needs a runtime grant, which canWrite reports; before
	 * that it is granted at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * The request codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context
	 * menu groups; -1 means nothing is pending. The code and the track survive the asynchronous
	 * permission and settings round trips.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Stores the request, then sets the sound right away if storage write is already granted.
	 * Otherwise it asks for the permission, first through a rationale dialog when the system
	 * suggests one, and onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermissionThenSet(int permissionCode,
			final int trackIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Ask for confirmation
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									// OK requests the permission under the stored code; OK and
									// cancel both leave it to onRequestPermissionsResult or to the
									// clearing below.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the write storage permission
										ActivityCompat.requestPermissions(
												Audio480787.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
		
									default:
										pendingPermissionCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
	
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			else
			{
				// We don't need a rationale. Ask for permission.
				// A permission result callback will be called after this.
				ActivityCompat.requestPermissions(
						Audio480787.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionCode);
			}
		}
		else
		{
			// Permission is already held, so the sound is set now and the pending request cleared.
			switch (permissionCode)
			{
				case 1:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Request codes 1 to 3 map to the three sound types and use the stored track index. An empty
	 * grantResults, as when the request is interrupted, counts as a denial. The pending fields are
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], 
			int[] grantResults) {

	    switch (requestCode) {
	    	case 1: {
	    		if (grantResults.length > 0
	    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	
	    			setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	    		}
	    		break;
	    	}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	    pendingPermissionCode = -1;
	    pendingPermissionTrack = -1;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Each entry's group id encodes the action and its item id the row position, so
	 * onContextItemSelected can decode both without extra state. Track info needs an item; cache
	 * actions appear only for downloadable items.
	 */
	@Override
	public void onRowContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// The offline cache actions, for a track that can be cached
		if (item != null && item.isDownloadable()) {
			// The two resource arrays are read in parallel, so the groups array must be at least
			// as long as the actions array. Their group ids are dispatched by the 11 to 19 cases
			// in onContextItemSelected; any other id goes to the base class.
			String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
			int[] cacheGroups = getResources().getIntArray(R.array.audio_context_menu_cache_groups);
			for (int i = 0; i < cacheActions.length; i++) {
				menu.add(cacheGroups[i], position, 0, cacheActions[i]);
			}
		}
	}

	/**
	 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", then
	 * a space and the URI if the item shares its URL. With no title the URI alone is used. The
	 * result is wrapped in the listening-to text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);

				if (showAlbum || showArtist || showYear) {
					String albumText = title + " (";
					if (showAlbum) {
						albumText += album;
						if (showArtist) {
							albumText += ", " + artist;
						}
						if (showYear) {
							albumText += ", " + year;
						}
					}
					else if (showArtist) {
						albumText += artist;
						if (showYear) {
							albumText += ", " + year;
						}
					}
					else if (showYear) {
						albumText += year;
					}
					albumText += ")";

					title = albumText;
				}
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				nowPlayingText = title;
			}
			else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onRowClick(int position)
	{
		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0) { return; }

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the row in the playlist, hands the playlist to the service and sends a play intent
	 * carrying the row index. trackTitleView is dropped so the next title update looks the view up
	 * again.
	 */
	private void playTrack(int position)
	{
		// Set track position along the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			// Actually play the track
			Intent intent = new Intent(
					audioService.getPlayAction(), null, Audio480787.this,
					audioService.getClass());
			intent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;

			// This is reached only when audioService is still held from an earlier connection but
			// serviceBound is false; the same intent rebinds, and onServiceConnected refreshes the
			// controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position set in onRowContextMenu; -1 means an entry that did
		// not come from that menu.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent serviceIntent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			// The sound items first need permission to write system settings and then storage
			// permission; both paths carry the request code and position along.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(
								1, position);
					}
					else {
						// Open system settings window
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(
								2, position);
					}
					else {
						// Open system settings window
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(
								3, position);
					}
					else {
						// Open system settings window
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;

			case 4:
				if (shareMenuEnabled)
				{
					int errorResId;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String title = buildNowPlayingText(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										Labels.getLabel(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							errorResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(Audio480787.this, errorResId, Toast.LENGTH_LONG).show();
						}
					}
					else {
						errorResId = R.string.error_no_playlist;
						Toast.makeText(Audio480787.this, errorResId, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			// Setting pendingTrackItem before showDialog(3) matters: onPrepareDialog reads it to
			// choose and start the lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Downloads the item and plays it when done. The PLAY intent carries the track index,
			// playlist id, manager prefix and title, plus a pending intent that reloads this
			// playlist, so the service can rebuild it if the activity is gone.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Do not download Shoutcast items
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive()) {
						// Fresh request codes keep these pending intents distinct, since the
						// system reuses a pending intent whose intent matches and whose request
						// code is the same, and extras are not part of that match.
						int requestCode = IdGenerator.next();

						Playlist parentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.lorradex.acc.audio.action.PLAY",
								null,
								Audio480787.this,
								AudioService.class);
						playIntent.putExtra("com.lorradex.acc.extra.TRACK_INDEX",
								position);
						playIntent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
						if (parentPlaylist != null) {
							playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_ID",
									parentPlaylist.id);
						}
						playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_MANAGER_PREFIX",
								Audio480787_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.lorradex.acc.extra.TITLE",
									trackTitle);
						}
						Intent loadIntent = Audio480787_PlaylistManager.
								createLoadIntent(Audio480787.this,
										"Audio480787_playlist.json");
						playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										Audio480787.this,
										IdGenerator.next(),
										loadIntent,
										0));

						// Play the track once the download is done
						PendingIntent autoPlayIntent = PendingIntent.getService(
								Audio480787.this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// an explicit DOWNLOAD intent starts the service with the same
							// auto-play intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false,
										true,
										autoPlayIntent);
							}
							else {
								Intent autoDownloadIntent = new Intent(
										"com.lorradex.acc.AudioCache.action.DOWNLOAD", 
										null,
										getApplicationContext(),
										AudioCacheService.class);
								autoDownloadIntent.putExtra(
										"com.lorradex.acc.extra.FROM_URI",
										audioItem.uri);
								autoDownloadIntent.putExtra(
										"com.lorradex.acc.extra.AUTOPLAY", true);
								autoDownloadIntent.putExtra(
										"com.lorradex.acc.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(autoDownloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						int errorResId = R.string.error_unable_to_start_audio_service;
						Toast.makeText(Audio480787.this, errorResId, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			// Download only, with no auto-play; live streams and non-downloadable items are
			// skipped.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Do not download Shoutcast items
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
								"com.lorradex.acc.AudioCache.action.DOWNLOAD", 
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.lorradex.acc.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra(
								"com.lorradex.acc.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only on the row that is current in the playlist the service
			// holds; other rows do nothing.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					serviceIntent = new Intent(
							audioService.getPauseAction(),
							null, Audio480787.this,
							audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					serviceIntent = new Intent(
							audioService.getStopAction(),
							null, Audio480787.this,
							audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			// Resets the saved listening position. For the current row the service also seeks to
			// 0, and the cached progress for the row's URL is reset whenever the cache service is
			// bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean resetting = false;
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {

						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						resetting = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						resetting = true;
					}

					if (resetting) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the cached copy directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
							return true;
						}
						Intent intent = new Intent(
								"com.lorradex.acc.AudioCache.action.DELETE", 
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.lorradex.acc.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * The request type and position are stored first so onActivityResult can continue after the user
	 * returns from the settings screen.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int position)
	{
		pendingPermissionCode = requestType;
		pendingPermissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open system settings
								Intent settingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package data URI opens this app's own write-settings page
								// rather than the generic list.
								settingsIntent.setData(
										Uri.parse("package:com.lorradex.acc"));
								startActivityForResult(
										settingsIntent,
										REQUEST_WRITE_SETTINGS);
								break;

							default:
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Kept distinct from the permission request codes 1 to 3 so the two callbacks cannot be
	 * confused.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Gets the user's decision on writing system settings after
	 * returning from the settings app
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen returns no decision, so canWriteSettings is checked again. A grant
		// continues with storage permission and setting the sound; a refusal drops the request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
					// Set the ringtone - user might have to grant
					// Storage permissions
					requestStoragePermissionThenSet(
							pendingPermissionCode,
							pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid row, a non-live item, and
	 * telephony when a ringtone is asked for, with a toast for each failure. Then it hands the
	 * item, audio folder and sound type to SetRingtoneService.
	 */
	private void setItemAsSound(final int position, int soundType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(
				externalStorageState);
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(Audio480787.this,
								getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
									Toast.LENGTH_LONG).
								show();
						return;
					}
					else {
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio480787.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).
									show();
								return;
						}

						Intent intent = new Intent(
								Audio480787.this,
								SetRingtoneService.class);
						intent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
						intent.putExtra("com.lorradex.acc.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio480787.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).
							show();
				}
			}
			else {
				Toast.makeText(Audio480787.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).
						show();
			}
		}
		else {
			Toast.makeText(Audio480787.this,
					getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String result = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + soundType);
		}

		return result;
	}

	/**
	 * Gives the audio service the freshly loaded playlist while keeping the track it is playing.
	 * When the service holds a matching but different instance, the current index is carried over,
	 * and the service's player state is copied onto the loaded list before the handover.
	 */
	private void mergePlaylist(Playlist loadedPlaylist)
	{
		if (audioService == null || loadedPlaylist == null) {
			return;
		}

		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			// Callers assign the loaded list to the playlist field first, so this is true when the
			// service already holds that very object and no index matching is needed.
			if (!audioServicePlaylist.isSameInstance(playlist)) {
				if (audioServicePlaylist.matches(loadedPlaylist)) {
					// Find the current playlist index
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem item = audioServicePlaylist.getItem(currentIndex);
						if (!AudioItem.areSame(item, audioService.getCurrentItem())) {
							currentIndex = -1;
						}
					}
					if (currentIndex == -1) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(
										currentItem.uri);
							}
						}
					}

					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				else {
					// The service plays an unrelated playlist, so it is left untouched.
					return;
				}
			}

			// The service's state is copied so savePlaybackState records what is really playing.
			loadedPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Id 2 is the track-info dialog and id 3 the lookup progress dialog; their contents are filled
	 * in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Dismiss the track info
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so a later request builds it fresh.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills the track-info dialog's views from the track-info fields.
	 */
	void prepareTrackInfoDialog()
	{
		// Nothing is filled unless the info dialog is meant to be showing and its view has been
		// inflated.
		if (!showingTrackInfo || trackInfoView == null) { return; }

		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null) {
			String trackTitle = getString(R.string.track_has_no_title);
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				trackTitle = trackInfoTitle;
			}
			titleText.setText(trackTitle);
		}

		// Artist
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

		boolean showArtistText = false;
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			showArtistText = true;
		}
		if (showArtistText)
		{
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Album
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

		boolean showAlbumText = false;
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			showAlbumText = true;
		}
		if (showAlbumText)
		{
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (albumText != null) {
				albumText.setVisibility(View.GONE);
			}
		}

		// Year
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

		boolean showYearText = false;
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			showYearText = true;
		}
		if (showYearText)
		{
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (yearText != null) {
				yearText.setVisibility(View.GONE);
			}
		}

		// Shoutcast metadata
		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

		boolean showShoutcastText = false;
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			showShoutcastText = true;
		}
		if (showShoutcastText)
		{
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcastText != null) {
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.GONE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}
			if (shoutcastText != null) {
				shoutcastText.setVisibility(View.GONE);
			}
		}

		// Description
		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

		boolean showDescriptionText = false;
		if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0)
		{
			showDescriptionText = true;
		}
		if (showDescriptionText)
		{
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				descriptionText.setText(
						trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);

				// Restore the scroll position
				final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the new text has been laid out; before
					// layout the scroll range is not yet known.
					scrollView.post(new Runnable() {

						@Override
						public void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionText != null) {
				descriptionText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dialog 2 is filled from the fields. Dialog 3 starts the lookup that suits pendingTrackItem:
	 * a stream lookup for live items, a local asset task for assets, or a remote task otherwise.
	 * Each ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				prepareTrackInfoDialog();
				break;

			case 3:
				final AudioItem item = pendingTrackItem;
				// No item, as when the dialog is restored after its request was cleared, so the
				// dialog is removed. The removal is posted so it does not run inside prepare.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					break;
				}

				// Shoutcast metadata is fetched only when the URI differs from lastBadStreamUrl.
				// Otherwise the dialog opens with empty metadata.
				if (item.type.isLive()) {
					if (isNewStreamUrl(item.uri)) {
						pendingTrackItem = item;
						TrackLoader shoutcastTask = new TrackLoader(new Audio480787TrackLoaderCallback(this, item),
								new Audio480787TrackInfoErrorRunnable(this));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					}
					else
					{
						clearTrackInfoRequest();
						handler.post(new Audio480787EmptyTrackInfoRunnable(this, item));
					}
					break;
				}

				// A dialog restored before the reloaded playlist has arrived waits for it; the
				// playlist receiver shows the dialog again.
				if (item.isAsset() && playlist == null) {
					break;
				}

				pendingTrackItem = item;
				InfoCallback callback = new Audio480787TrackInfoCallback(this, item);

				if (item.isAsset()) {
					AssetFileTask assetFileTask = new AssetFileTask(callback,
							new Audio480787TrackInfoErrorRunnable(this));
					trackInfoTask = assetFileTask;
					try {
						// Example: audio folder "tracks" and URI "a.mp3" open the asset
						// "tracks/a.mp3"; an empty folder opens "a.mp3".
						String filePath = item.uri;
						String audioFolder = playlist.audioFolder;
						if (audioFolder != null && !"".equals(audioFolder)) {
							filePath = audioFolder + "/" + filePath;
						}

						assetFileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio480787EmptyTrackInfoRunnable(this, item));
						}
					}
				}
				else {
					RemoteTrackInfoTask remoteTrackInfoTask =
							new RemoteTrackInfoTask(callback,
									new Audio480787TrackInfoErrorRunnable(this));
					trackInfoTask = remoteTrackInfoTask;
					remoteTrackInfoTask.execute(new String[]{item.uri});
				}
				break;
		}
	}

	/**
	 * -1 takes the primary text color of the toolbar theme; when there is no toolbar theme, the
	 * previous primaryColor is kept. Any other value is used as the primary color. The secondary
	 * color is derived from the theme, or equals the primary.
	 */
	private void applyThemeColors(int colorId)
	{
		ImageView imageView;
		TextView textView;
		if (colorId == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				colorId = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, themeId));
				primaryColor = colorId;
			}
		}
		else {
			primaryColor = colorId;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, themeId),
					primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(
					secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(
					secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the audio service once per start and the cache service if not bound, registers the
	 * three receivers, and paints the controls. The controls show as disabled until
	 * onServiceConnected fills them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			// Bind the service to this Activity
			bindRequested = true;
			Intent intent = new Intent(
					"com.lorradex.acc.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns true when the binding is under way; false leaves the flag false
			// so the next onStart tries again.
			cacheServiceBound = bindService(new Intent("com.lorradex.acc.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorradex.acc.broadcast.STATE_CHANGED");
			filter.addAction("com.lorradex.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorradex.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorradex.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorradex.acc.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorradex.acc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorradex.acc.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.lorradex.acc.Audio480787.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		
		updateControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and player state each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, with -1 for no such row saved as 0, plus the player
	 * state and current index. playlist.playerState must be non-null here because its name is
	 * taken.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(
					MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to a stopped screen an expandable list is refreshed: an EXPANDED status
		// expands again and a SAVED one reloads if the file is under a day old. Other statuses
		// change nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio480787_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, the same limit onCreate uses.
				long maxAgeMillis = 24L * 60L * 60L * 1000L; // 24 hours
				loadPlaylistFromFile(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only when a lookup is pending; onCreate treats its presence as a request to
		// resume the lookup.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it shows; otherwise the
		// stored trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters all receivers. Cached view references are
	 * dropped so the next lookups find the current views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio480787_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop updating the cache status
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested counts too, because a binding still pending must be released.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and the service reference dropped before super.onDestroy, so
		// late callbacks find nothing to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			Intent intent = null;
			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(
							playlist);
					audioService.startPosition = 0;

					intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.lorradex.acc.extra.TRACK_INDEX",
							currentIndex);
					intent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio480787.this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the highlighted row moves, with no playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), 
							null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), 
							null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, with a toast for each step.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor)
	{
		// -1 means the swatch gave no light color, so the strip keeps its background. The dark
		// color becomes the primary tint, and -1 there falls back to the theme.
		if (lightColor != -1) {
			toolbarColor = lightColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(darkColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * One toast is reused so quick taps replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio480787_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() +
				"_event";
	}

	/**
	 * Shared helper that isParentReachable uses to test whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper =
			new AndromoActivity.ParentChecker();
}
