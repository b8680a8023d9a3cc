/*
 * Runs an audio playlist screen. It builds the playlist from resources or gets it from the
 * playlist manager service, binds to AudioService to drive playback, and mirrors the service's
 * state in the music controls and the list rows. Updates arrive through three local broadcast
 * receivers, registered in onStart and removed in onStop, and through the ServiceConnection that
 * fills audioService. Button taps, row taps and menu choices become Intents started on
 * AudioService, AudioCacheService, SetRingtoneService or the playlist manager. The playlist field
 * is the shared state that the service, the adapter and the shuffle and repeat preferences are
 * kept in step with, and the track-info dialogs are filled by background tasks whose results are
 * posted back through the handler.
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
 * The activity is its own click, row-click and row context-menu listener; refreshPlaylistView
 * passes this one instance to the PlaylistAdapter for all three roles, so the rows report their
 * index straight back to onRowClick and onRowContextMenu.
 */
public class Audio480803 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
{
    private static boolean flag = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable always asks
     * it with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady, and only when it receives a status bar color other than
     * -1; it then becomes the background of the music controls bar.
     */
    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and several paths compare it with the no_track string to decide whether
     * a shown title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Filled when audioServiceConnection connects and cleared in onDestroy; nearly every use is
     * null-checked because taps and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the connect and disconnect callbacks of cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * While this is null, the context-menu download and delete actions fall back to starting
     * AudioCacheService with an explicit Intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync cannot keep touching cache records after the
     * screen has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView; it is captured in onSaveInstanceState
     * and re-applied in onPrepareDialog, and showTrackInfo resets it to 0 for each newly shown
     * track.
     */
    int trackInfoScrollY;
    /**
     * These strings are the contents of the track-info dialog (id 2): setTrackInfo fills them,
     * onPrepareDialog shows each one, and empty values hide their section; all of them survive
     * recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is shown; it is saved
     * as a Parcelable so a recreated activity resumes the fetch, and it is cleared whenever the
     * fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * URL of the last live stream whose remote metadata fetch failed, or the empty string after a
     * success; isNewStreamUrl uses it to skip a repeat fetch for the same URL. Declared volatile so a
     * write is visible across threads.
     */
    volatile String lastBadStreamUrl;
    /**
     * Result of Playlist.isExpandable; when true, the playlist comes from the playlist manager
     * service instead of being built locally, onStop saves it and onRestart may refresh it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView each consume it and reset it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, so startRefreshAnimation may have to
     * defer the spinner through startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; it is saved in the
     * bundle so a recreated screen keeps spinning while the manager still works.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; its buttons and its cancel clear it,
     * and a restored true value makes onCreate ask for the playlist with no age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private StatusListener cacheCallback;
    /**
     * The view fields are looked up lazily by their setters; onStop clears seekBar and
     * trackTitleView so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks the value as not loaded; onCreate replaces it with Labels.getDefaultLabel, and it
     * is then passed to Labels.getLabel when share text needs a fallback.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request: type 1, 2 or 3 (ringtone, notification sound, alarm sound) and the
     * playlist row index, with -1 meaning none. The pair is held across the rationale dialog, the
     * system permission prompt and the write-settings screen so the action can resume afterwards.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, which only changes its text before showing it
     * again.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors; controlColor tints the buttons, texts and
     * active mode indicators, and indicatorColor is used for inactive shuffle and repeat
     * indicators.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still pending;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches: the matching context-menu entries are added in onRowContextMenu and acted
     * on in onContextItemSelected only while the switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick to alternate the visibility of the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it from fetch callbacks
     * touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no default display is available.
     */
    private int displayRotation = -1;
    /**
     * Row to play from the launching Intent's "AutoPlayTrack" extra, -1 meaning none; it is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView can act on it
     * first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes out of the binder's reference, and the steps below check it for
            // null rather than assume it is there.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar, times and title reflect the
            // service before the playlist is reconciled.
            updatePlayerUi();
            isDebugEnabled();

            // A recreated screen has lost its blinking, so a paused state for this screen's own
            // playlist restarts it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                // Reconciles the two playlists: a non-empty service playlist that matches ours
                // replaces our object so both sides share one instance with one current index and
                // state; an empty or missing one is replaced by ours. A non-empty playlist that
                // does not match is left alone, so whatever else the service is playing keeps
                // playing.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        // The cast holds because refreshPlaylistView only ever installs a
                        // PlaylistAdapter; the adapter is pointed at the shared instance so rows
                        // show the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isAutoPlayEnabled());
                }

                isAutoPlayEnabled();

                // A row requested by the launching Intent wins over the generic auto-play request;
                // both are cleared so a later reconnect, after onStop and onStart, does not start
                // playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the stored preferences once the
            // service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Stores the bound cache service and marks it bound before configuring it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Tells the cache service which fixed files hold the shared download records and this
            // screen's playlist cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio480803_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The callback is dropped together with the binding.
            cacheCallback = null;
            isAutoPlayEnabled();
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the visibility; stopBlinking forces the text back to VISIBLE so it
            // is never left hidden between ticks.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service about once a second while something plays. It reschedules itself
            // only while isPlaying is true and only while seekBar is set, so a pause, a stop or
            // onStop clearing seekBar ends the loop without an explicit removal.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none to report; the time text then
                    // reads "0:00" instead of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio480803.this.progressUpdater, 1000L);

                    return;
                }

                isDebugEnabled();
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // All actions are dropped while the service plays another playlist (or is not bound),
            // so broadcasts from other screens' playback never change these controls.
            String action = intent.getAction();

            // Ignore broadcasts that are not about this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            // The state extra is parsed with Enum.valueOf, so a missing (null) or unknown name
            // throws instead of falling through to the default case.
            if ("com.lorradex.acc.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.lorradex.acc.extra.STATE");
                intent.getIntExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing means a new track is starting: the title is taken from the
                    // service, the pause button shows, and the position restarts at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        // Stop the position blinking
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // On stop the title is cleared, except when it already reads no_track, so that
                    // message stays visible.
                    case Stopped:
                        resetPosition();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        isUiRefreshEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        // Stop the position blinking
                        stopBlinking();
                        break;

                    // A paused track keeps the pause position on screen and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the playlist indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lorradex.acc.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service pushes seek positions here, defaulting to 0 when the extra is
                // missing; with no seek bar found yet, the update is dropped.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.lorradex.acc.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }

                isDebugEnabled();
            }
            else if ("com.lorradex.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();

                // An empty now-playing text shows no_track. When the service is stopped and the
                // title is not already no_track, the text is replaced by the empty string, so a
                // stale track name does not reappear after stopping.
                String trackTitle = intent.getStringExtra("com.lorradex.acc.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if (!"com.lorradex.acc.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorradex.acc.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; TRACK_CHANGED is excluded by the first clause
                // and otherwise ignored. A non-null error message replaces the title, and a null
                // one leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.lorradex.acc.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lorradex.acc.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lorradex.acc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Decides whether the service should take over the new playlist; when it stays true
            // the service is known to be non-null.
            boolean startPlaying = true;

            String action = intent.getAction();
            if ("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service takes the new playlist only if it exists and either has no playlist
                // or one matching ours, tested before ours is replaced; this protects playback of
                // some other playlist and also keeps the setPlaylist call below off a null
                // service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    startPlaying = false;

                // Shuffle and repeat modes are read from preferences before the swap and imposed
                // on the loaded playlist, so a reload never resets the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // The manager hands over the result through a static; a null result leaves the
                // screen's playlist unchanged.
                final Playlist newPlaylist = Audio480803_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // adoptPlaylist gives the new object to the service while keeping its current
                    // track, before the list is redrawn from it.
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    if (pendingTrackInfoItem != null && trackInfoTask == null)
                        showDialog(3);

                    // Saved right away so the stored copy carries the modes just applied.
                    savePlaylist();

                    // Restates the service's playlist and start index after adoptPlaylist, but
                    // only when the check above allowed the service to take it.
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isUiRefreshEnabled();
                    updatePlayerUi();
                    isDebugEnabled();

                    // Once the new playlist is in place, a paused state for it restarts the time
                    // blinking, as on connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();

                    isAutoPlayEnabled();
                }
            }
            else if ("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was stored, so the playlist is expanded from its sources, which
                // also starts the refresh spinner.
                openPlaylistManager();
            }
            else if ("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because
                // openPlaylistManager asked the manager to save after expanding; the spinner stops
                // whether or not a playlist arrived.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    startPlaying = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio480803_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    if (pendingTrackInfoItem != null && trackInfoTask == null)
                        showDialog(3);

                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isAutoPlayEnabled();
                }

                stopRefreshAnimation();
            }
            else if (!"com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorradex.acc.Audio480803.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf, so an unknown name throws; of the
                // errors, only a failed expansion has visible handling, stopping the spinner that
                // openPlaylistManager started.
                String statusString = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the service is playing; it returns a Boolean saying whether any record
     * changed, and onPostExecute refreshes the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every step reads the screen through this field, so it must be set before the task is
         * executed.
         */
        Audio480803 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsUpdated = false;

            // Nothing is checked until both a playlist and the cache service are available.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both download preferences are read once per pass and applied to every item.
                boolean persistentDownloads = CachePreferences.isFileCheckEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Mark the playlist items with their current cache and playback state
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // If the service is playing a different playlist, AudioItem.empty() is
                    // compared in place of the service's current item.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();

                    // The loop checks cancellation before each item; changes already made are
                    // still reported.
                    for (int index = 0; index < playlistCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A persistent record stays persistent only while downloads are
                                // kept and its file still exists; otherwise it is demoted with
                                // setDownloaded(false). With keep-downloads off, every persistent
                                // record in the playlist is demoted in one pass.
                                if (cacheItem.downloaded)
                                {
                                    if (!(persistentDownloads && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but non-persistent record is promoted to
                                    // persistent when downloads are kept and its file exists, and
                                    // is otherwise reset to NONE; either way the rows need a
                                    // redraw.
                                    if (persistentDownloads && activity.cachedFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    itemsUpdated = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // Queued items start downloading when auto-download is on, except
                                // items that are not downloadable or are live streams. A record
                                // still marked PLAYING or STREAMING for anything other than the
                                // service's current item of this playlist is set to STOPPED.
                                if (autoDownloadEnabled && cacheStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItem))
                                {
                                    // Not the current track
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsUpdated = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; any other state leaves the record as
                            // it is.
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                    itemsUpdated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Mark all playlist items as having the correct persistent state
                    int playlistCount = activity.playlist.size();

                    // Same per-item persistence pass as above, without any playback marking
                    // because no service is bound.
                    for (int index = 0; index < playlistCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    // A persistent record whose file is kept and present needs no
                                    // change, so the item is skipped before itemsUpdated is set.
                                    if (persistentDownloads && activity.cachedFileExists(cacheItem.filePath))
                                        continue;

                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    // Non-persistent records are only examined when they are in
                                    // the DOWNLOADED state.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (persistentDownloads && activity.cachedFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                itemsUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask result type is Object; onPostExecute unboxes it.
            return new Boolean(itemsUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object o)
        {
            // A cancelled task makes no UI change, and a pass that changed nothing skips the full
            // list redraw.
            Boolean itemsChanged = (Boolean) o;
            if (isCancelled())
                return;

            if (itemsChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio480803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Before Android M there is no runtime grant for writing system settings, so the check passes;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE is treated as without it, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;

        return false;
    }

    private void checkPermissionAndSet(final int type, final int index)
    {
        // The type and row are recorded first so whichever asynchronous path follows (rationale
        // dialog, system prompt) can finish the action later.
        pendingPermissionRequest = type;
        pendingPermissionItem = index;

        // Without storage permission, the user either sees a rationale dialog whose positive
        // button asks for it, or is asked directly. The request code equals the type, so
        // onRequestPermissionsResult can map it back: type 2 for row 5 requests code 2 and later
        // sets row 5 as the notification sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any button except the positive one drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, which still equals type unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                        Audio480803.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission is already granted, so the action runs now: 1 sets a ringtone, 2 a
        // notification sound, 3 an alarm sound; any other type does nothing, and the pending pair
        // is cleared in every case.
        switch (type)
        {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Request code 50 comes from requestWriteSettings. If the grant now holds, the stored
            // type and row move on to the storage-permission step; if not, the pending request is
            // dropped. The superclass always sees the result too.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                {
                    checkPermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands the service this screen's playlist, replacing whatever it held, then sends a
        // PLAY action carrying the playlist's current index, or 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }

        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (id == R.id.prev)
        {
            // When the service is playing this playlist the request goes to the service; otherwise
            // only the local cursor moves back and the rows are redrawn so the selection moves
            // without starting playback. This path uses recyclerView, which onCreate sets.
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        // Same split as prev: the service skips forward, or the local cursor advances with reason
        // MANUAL.
        if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        // The toggle reads the stored preference, not the playlist object, to decide which way to
        // switch, and shows a toast naming the new state.
        if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            return;
        }

        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onRowContextMenu adds every entry with the row index as its item id and the action as
        // its group id; id -1 belongs to some other menu, so it goes to the superclass.
        final int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6)
        {
            // The progress dialog (id 3) opens first; onPrepareDialog then starts the fetch for
            // pendingTrackInfoItem.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        // Groups 1 to 3 set the row as a sound: first the write-settings grant is checked (and
        // requested if missing), then storage permission in checkPermissionAndSet.
        switch (groupId)
        {
            // Set as ringtone
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSet(1, position);
                    else
                        requestWriteSettings(1, position);
                    return true;
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSet(2, position);
                    else
                        requestWriteSettings(2, position);
                    return true;
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSet(3, position);
                    else
                        requestWriteSettings(3, position);
                    return true;
                }
                break;

            // Share
            case 4:
                if (shareEnabled)
                {
                    // Shares a text/plain description of the row, falling back to the app label
                    // when the description is empty; a missing item or playlist shows a toast
                    // instead.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = describeItem(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, Labels.getLabel(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play
            case 11:
                // Download-and-play hands the cache service a PendingIntent that starts this row
                // playing once the download ends. Every PendingIntent gets a fresh IdGenerator
                // request code, because extras do not make two PendingIntents distinct; without
                // that, downloads of two rows would share one play intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.lorradex.acc.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null)
                            playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_ID", localPlaylist.id);

                        // The playlist id and the manager's action prefix travel with the play
                        // request so it is tied to this playlist.
                        playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio480803_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.lorradex.acc.extra.TITLE", trackTitle);
                        }

                        // A pending load of the same playlist file is attached so the service can
                        // have the playlist manager load it when it plays the track.
                        Intent loadIntent = Audio480803_PlaylistManager.createLoadIntent(this, "Audio480803_playlist.json");
                        playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (downloadIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD Intent with AUTOPLAY set and the pending play
                            // intent attached.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, downloadIntent);
                            else
                            {
                                Intent intent = new Intent("com.lorradex.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorradex.acc.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorradex.acc.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorradex.acc.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download
            case 12:
                // Download only: the same checks as above, without any play intent, and AUTOPLAY
                // false on the fallback Intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.lorradex.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorradex.acc.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.lorradex.acc.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no Intent fallback here, so
                // without it the item is simply treated as handled.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Play or stream
            case 14:
            case 15:
                // Both play and stream go through playTrack, which sets the row current and sends
                // PLAY.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause
            case 16:
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; startPosition and the resume flag are reset before the action is
                // sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Replay
            case 18:
                // Replay rewinds the service to 0 when the row belongs to the playing playlist;
                // either way the cache's stored progress for the row's URL is reset to 0 when the
                // cache service is bound.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(position), 0);

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        updated = true;
                    }

                    // Rows are redrawn so progress markers reflect the reset.
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete from storage
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deletes the row's cached file directly, or through a DELETE Intent when
                        // the cache service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.lorradex.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorradex.acc.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups whose conditions failed still report the selection as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One local broadcast manager serves every receiver registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480803_activity_title);

        // Inflate the lazily inflated elements
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // Inflating the music controls stub replaces it with the controls layout.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
            // onToolbarSwatchReady still finds the controls bar.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Add a click listener to the player buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Loaded once; -1 marks it as not yet set.
        if (appNameResId == -1)
            appNameResId = Labels.getDefaultLabel(this);

        // True when the previous instance had the track-info dialog open or a fetch pending, which
        // makes the playlist load below skip the age limit.
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is put back on the title view straight away.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launcher did not ask for a row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is currently working, suppress any and all playlist loading logic
        if (!Audio480803_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The result chooses between asking the playlist manager to load a stored copy and
            // building the playlist from resources here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480803_track_types, R.array.Audio480803_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load immediately when track info is being shown, otherwise accept a day-old playlist
                schedulePlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // This is not an expanding playlist, so we can create it from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same storage key and owner as the template built in openPlaylistManager, so both
                // forms of the playlist refer to the same storage.
                builder.path = "Audio480803/playlist_911797_739462_480803";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio480803_track_files,
                        R.array.Audio480803_track_titles, R.array.Audio480803_track_descriptions,
                        R.array.Audio480803_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the stored preferences, so a rebuilt playlist keeps the user's
                // shuffle and repeat settings.
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy only the flags are computed, and only on a fresh start;
            // after recreation the bundle's values stand. A running expansion restarts the spinner
            // on this new instance.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480803_track_types, R.array.Audio480803_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio480803_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the control color from the toolbar theme;
        // onToolbarSwatchReady calls it again with the real toolbar color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Track info
            case 2:
                // Dialog 2 is built around trackInfoView, which onPrepareDialog fills each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both dismissing by button and cancelling clear showingTrackInfo so a later
                // recreation does not reopen the dialog.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();

            // Getting track info
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface d)
                    {
                        // Cancelling aborts the running fetch and removes the dialog so the next
                        // showDialog(3) builds and prepares a new one; with no task running,
                        // cancelling does nothing more.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon, or removed when the share
        // action is disabled.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts as soon as the item is found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
                startRefreshAnimation();
        }
        else
        {
            // Cleared so startRefreshAnimation and stopRefreshAnimation never touch a removed
            // item.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // A delayed ad load puts the banner into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running fetch and drops the pending item and the service reference with the
        // activity; unbinding is left to onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();

        // This screen has no jump-to-current-track behavior and only shows a toast.
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh)
        {
            // Refresh saves the list position and playback state, then forces a fresh expansion,
            // which also starts the spinner.
            savePlaybackState();

            openPlaylistManager();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.share)
        {
            // Share text is built in steps: a playing track gives "listening to" plus its title,
            // then a space and the URL when the item is shareable (title "X", URL "u" gives the
            // listening_to text for X, a space, then u). Otherwise the playlist's current row is
            // described, and an empty result falls back to the app's label.
            String title = "";

            if (audioService != null && audioService.hasTrack())
            {
                boolean hasTitle = true;
                String trackTitle = audioService.getNowPlayingText();

                // A title equal to the no_track string counts as no title, so "listening to" is
                // never paired with it.
                if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track)))
                    hasTitle = false;

                if (hasTitle)
                {
                    title = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.shouldShareUrl())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                title = describeItem(playlist.getCurrentItem());

            if (title.length() == 0)
                title = getString(R.string.listening_to, Labels.getLabel(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);

            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            // The shuffle items change the mode silently but leave handled false, so the
            // superclass still sees the selection and its answer is returned.
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
        }

        // Handled items stop here; the rest go to the superclass.
        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are stored each time the screen leaves the
        // foreground, so refreshPlaylistView can scroll back later.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog (id 2) from the trackInfo fields; onPrepareDialog calls it each
     * time the dialog is shown.
     */
    void prepareTrackInfoDialog()
    {
        // Fills the dialog from the trackInfo fields only while it is meant to be showing;
        // each section below is shown with its heading and separator line when its text is
        // non-empty and hidden entirely otherwise.
        if (showingTrackInfo && trackInfoView != null)
        {
            // A missing title shows the track_has_no_title text instead of an empty line.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Artist
            final View heading = trackInfoView.findViewById(R.id.artist_heading);
            final View separator = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            // Album
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumSeparator != null)
                    albumSeparator.setVisibility(View.VISIBLE);
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumSeparator != null)
                    albumSeparator.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            // Year
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearSeparator = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearSeparator != null)
                    yearSeparator.setVisibility(View.VISIBLE);
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearSeparator != null)
                    yearSeparator.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            // Shoutcast
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastSeparator != null)
                    shoutcastSeparator.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastSeparator != null)
                    shoutcastSeparator.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }

            // Description
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionSeparator != null)
                    descriptionSeparator.setVisibility(View.VISIBLE);
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // The saved scroll offset is applied in a posted runnable so it
                        // runs after the dialog has laid out the new description text.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionSeparator != null)
                    descriptionSeparator.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Track info
            case 2:
                prepareTrackInfoDialog();
                break;

            // Getting track info
            case 3:
                final AudioItem pendingItem = pendingTrackInfoItem;
                // With nothing to fetch, the progress dialog is removed in a posted runnable,
                // which runs after this preparation has returned.
                if (pendingItem == null)
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    return;
                }

                // Live streams get their metadata from the stream server
                if (pendingItem.type.isLive())
                {
                    // A live stream's URL gets a remote fetch unless it is the last URL that
                    // failed. A success shows the metadata and resets lastBadStreamUrl to the empty
                    // string; a failure that found no status page records the URL, so asking again
                    // for the same stream skips the network and shows the basic details at once.
                    if (isNewStreamUrl(pendingItem.uri))
                    {
                        pendingTrackInfoItem = pendingItem;
                        TrackLoader task = new TrackLoader(new Audio480803TrackLoaderCallback(this, pendingItem),
                                new Audio480803TrackInfoErrorRunnable(this));
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                        return;
                    }

                    // A stream that failed last time is shown with empty metadata straight away.
                    if (handler != null)
                        handler.post(new Audio480803ShowTrackInfoRunnable(this, pendingItem));
                    return;
                }

                // A dialog restored before the reloaded playlist has arrived waits for it; the
                // playlist receiver shows the dialog again.
                if (pendingItem.isAsset() && playlist == null)
                    return;

                // Other items get file metadata: a local asset through AssetFileTask and a file
                // descriptor, anything else through RemoteTrackInfoTask with the URL. A success
                // shows the dialog with the file's tags; an error closes the progress dialog and
                // says the info could not be got.
                pendingTrackInfoItem = pendingItem;
                InfoCallback callback = new Audio480803TrackInfoCallback(this, pendingItem);

                if (pendingItem.isAsset())
                {
                    AssetFileTask task = new AssetFileTask(callback, new Audio480803TrackInfoErrorRunnable(this));
                    trackInfoTask = task;

                    try
                    {
                        String fileName = pendingItem.uri;
                        String folder = playlist.audioFolder;
                        // The asset path is the playlist folder plus the item URL: folder "a" and
                        // URL "b.mp3" give "a/b.mp3", while a null or empty folder leaves the URL
                        // alone. If openFd fails, the fetch is abandoned the same way as a failed
                        // lookup.
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        if (handler != null)
                            handler.post(new Audio480803TrackInfoErrorRunnable(this));
                    }

                    return;
                }

                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback, new Audio480803TrackInfoErrorRunnable(this));
                trackInfoTask = task;
                task.execute(new String[]{pendingItem.uri});
                return;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null)
            {
                // The shuffle submenu checks the item for the stored mode.
                MenuItem shuffleItem = subMenu.findItem((getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the "off" item and switches to single or all to match the
                // stored mode.
                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);

                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Request codes 1 to 3 are the type codes passed in checkPermissionAndSet; an
                // empty result array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes that belong to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If the playlist may have expired, refresh it
        if (playlistExpandable)
        {
            AdManager.reset();
            // Only expandable playlists are checked: an EXPANDED manager status triggers a new
            // expansion, a SAVED one asks for a load that accepts a day-old copy, and any other
            // status leaves the playlist as it is.
            PlaylistStatus playlistManagerState = Audio480803_PlaylistManager.readStatus(this);
            if (playlistManagerState == PlaylistStatus.EXPANDED)
                openPlaylistManager();
            else if (playlistManagerState == PlaylistStatus.SAVED)
                schedulePlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch is saved so the recreated activity's dialog can restart it.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read live at save time; without the dialog or its
        // ScrollView the key is not written and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            // The bind flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice; BIND_AUTO_CREATE creates the service if it is not
            // running.
            serviceBindRequested = true;

            Intent intent = new Intent("com.lorradex.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.lorradex.acc.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Add a broadcast receiver to receive updates from AudioService
        if (audioServiceReceiver == null)
        {
            // Receivers are registered on the local broadcast manager, so only broadcasts sent
            // inside this app process reach them; the null checks keep each from being registered
            // twice, and onStop unregisters and nulls them.
            IntentFilter filter = new IntentFilter("com.lorradex.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.lorradex.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorradex.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorradex.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorradex.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Add a broadcast receiver to receive updates from the SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorradex.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorradex.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Add a broadcast receiver to receive updates from the PlaylistManager
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorradex.acc.Audio480803.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The controls are refreshed with whatever service reference is held; the connection
        // callback refreshes them again when the binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio480803_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Then the sync task is cancelled, the service unbound and every receiver removed, so no
        // update reaches the screen while it is stopped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again later; clearing seekBar also ends the
        // progressUpdater loop, which reschedules itself only while seekBar is set.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears any deferred start request.
        stopRefreshAnimation();
    }

    @Override
    public void onRowClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, int index)
    {
        // Entries are added with the row index as item id and the action as group id, which
        // onContextItemSelected decodes; an invalid row gets no menu entries.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise a generic header is
            // shown.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone also needs telephony, since a device without a phone cannot ring.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);

        // The offline cache actions, for a track that can be cached
        if (item != null && item.isDownloadable())
        {
            String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
            int[] cacheGroups = getResources().getIntArray(R.array.audio_context_menu_cache_groups);
            for (int i = 0; i < cacheActions.length; i++)
                menu.add(cacheGroups[i], index, 0, cacheActions[i]);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int statusBarColor, final int toolbarColor)
    {
        // Change the music controls background
        if (statusBarColor != -1)
        {
            // -1 means no status bar color was found, and the controls background is then left
            // unchanged.
            musicControlsColor = statusBarColor;
            LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlView != null)
                musicControlView.setBackgroundColor(musicControlsColor);
        }

        // The toolbar color then becomes the control color for buttons and texts.
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean isUiRefreshEnabled()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * Formatting is delegated to TimeFormatter, so progress and seek positions use the same form
     * as the totals.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item and always wraps it in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            // With a title, whatever details exist follow it in parentheses: artist "A", album "B"
            // and year "Y" give "Song (A, B, Y)"; album "B" alone gives "Song (B)"; year "Y" alone
            // gives "Song (Y)".
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                // A shareable item appends a space and its URL. Without a title, the URL alone is
                // used, or the empty string when the URL is empty too.
                text = item.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void schedulePlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.lorradex.acc.Audio480803.PlaylistManager.action.LOAD", null, this,
                Audio480803_PlaylistManager.class);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", "Audio480803_playlist.json");
        // The maximum age lets the manager accept a stored copy up to that old; onCreate passes 0
        // while track info is involved to force a fresh load.
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setTrackInfo(AudioItem item, ItemResult metadata)
    {
        String shoutcast;

        // Metadata is compared by identity with ItemResult.empty(), which failed or skipped
        // fetches pass in.
        if (metadata != null && metadata != ItemResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream song title goes under the item title after two line separators,
            // so the dialog shows both on separate lines.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The shoutcast section lists, one per line, online or offline (any non-zero
            // status counts as online), current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so those dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a live stream's looked-up state; Audio480803TrackLoaderCallback calls it when the
     * lookup succeeds.
     */
    void showTrackInfo(final AudioItem item, final ItemResult metadata)
    {
        // The task state is cleared at once; the dialog work is posted so it runs on the UI thread
        // whatever thread delivered the result.
        clearTrackInfoRequest();
        lastBadStreamUrl = "";

        if (handler != null)
        {
            // The progress dialog closes before the fields are filled and the track-info dialog
            // opens scrolled to the top.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    resetTrackInfoScroll();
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
        pendingTrackInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            // Sequential shows the plain shuffle icon in the dim indicator color; shuffle keeps
            // the current icon and uses the full control color. Any other mode gets the plain icon
            // and the indicator color.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            // Switching to shuffle reshuffles the screen's playlist at once.
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            // The service's playlist is reshuffled only when it is a different object from ours,
            // so a shared instance is not shuffled twice.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The mode is stored by enum name with commit, which writes synchronously;
                // getPlaylistMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Toolbar taps pass a message and get a toast; menu choices pass null and change the mode
        // silently.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service, the local playlist, the indicator and the stored preference all get the new
        // mode; the menu passes null to skip the toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // The same click listener serves both buttons and tells them apart by which; the cancel
        // listener covers back-press dismissal.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this screen's own playlist, otherwise play shows; exactly
        // one of the two buttons is visible whenever both are found.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String path)
    {
        // Missing service, null path or empty path all count as no file; the stored path is turned
        // into a file location by the cache service.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewStreamUrl(String url)
    {
        // A null URL is never treated as new, so it is never fetched remotely.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    private void requestWriteSettings(int type, int index)
    {
        // The type and row are held while the user visits the system settings screen;
        // onActivityResult resumes from them.
        pendingPermissionRequest = type;
        pendingPermissionItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system write-settings screen opens for this app's package,
                                // and request code 50 routes the return to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorradex.acc"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Keeps the current track when the service's playlist is replaced by a newer form of it
    private void adoptPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // When the service's playlist differs from ours but matches the new one, the
                // current index is carried over. It is the old playlist's index if that still
                // points at the service's current item; otherwise the item is searched for in the
                // new playlist, first as an item and then by URL. Example: old index -1, the
                // service playing URL "u", and "u" at row 2 of the new playlist gives a current
                // index of 2.
                if (!oldPlaylist.isSameInstance(playlist))
                {
                    // A service playlist unrelated to the new one keeps playing untouched.
                    if (!oldPlaylist.matches(newPlaylist))
                        return;

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index not valid in the new playlist (for example -1 when nothing was
                    // found) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The new playlist takes the service's playback state so row indicators stay
                // right.
                newPlaylist.playerState = audioService.getState();
            }

            // With no previous service playlist, the new one is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created on first use and then only retexted, so rapid messages reuse
            // it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // -1 asks for the foreground color of the toolbar theme; without such a theme,
        // controlColor keeps its previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                controlColor = color;
            }
        }
        else
            controlColor = color;

        // Indicators start at the control color and are dimmed through the toolbar theme when one
        // exists.
        indicatorColor = controlColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), controlColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(controlColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(controlColor);
    }

    private void setAsSound(int index, int type)
    {
        // The checks run in order: external storage mounted, playlist present, valid row with an
        // item, not a live stream, and telephony for a ringtone. Each failure shows its own toast;
        // only when all pass does SetRingtoneService get the item, the playlist folder and the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.lorradex.acc.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time)
    {
        // The time view is looked up once and then reused.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void playTrack(int index)
    {
        // The row becomes current locally even when the service is not bound, so the list shows
        // the selection.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback is requested only when the adapter has an item at that index and a service
        // reference exists; the service takes this playlist and a PLAY action for the row.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so updatePlayerUi looks the title view up again and takes the new track's
            // title.
            trackTitleView = null;

            // When not bound, the same Intent is used for binding, and the connection callback
            // refreshes the controls instead.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private String getSoundTypeName(int type)
    {
        int resId;

        // Only the three RingtoneManager types are named; any other type throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
            resId = R.string.alarm_sound;

        return getString(resId);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so saved state and later
        // comparisons still see the text.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void openPlaylistManager()
    {
        Intent intent = new Intent("com.lorradex.acc.Audio480803.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio480803_PlaylistManager.class);

        // The manager gets an empty template with this screen's storage key, modes and owner
        // through a static before the EXPAND Intent, which carries the track resource ids and the
        // playlist file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio480803/playlist_911797_739462_480803";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio480803_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480803_track_files);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480803_track_titles);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480803_track_descriptions);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480803_track_types);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", "Audio480803_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an expansion error or onStop stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only given the new playlist, keeping its row
        // and listener setup.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480803));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another playlist
                // (the && binds before ||); a service paused on this same playlist keeps its
                // paused position.
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request nothing more happens; the flag is reset only after
                // acting.
                if (!autoPlayPending)
                    return;

                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A fixed preferences file holds shuffle and repeat modes, separate from getPreferences,
        // which holds the list position.
        return getSharedPreferences("com.lorradex.acc.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;

        // The stored name is parsed with valueOf and defaults to OFF; an unknown stored name
        // throws.
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;

        // Only a null preferences object leads to the fallbacks: the playlist's mode, then the
        // service's, then OFF.
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode mode;

        if (preferences != null)
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.playlistMode;

            if (audioService != null)
                return audioService.getPlaylistMode();

            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 (no fully visible row) is stored as 0 so the restore scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        // Playback state and current track are saved only when a playlist exists;
                        // commit writes them synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False when either side is missing; otherwise the playlists are compared with matches.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void startRefreshAnimation()
    {
        boolean pending;

        // Without the menu item yet, start once it is created
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;

        // true when the spinner is wanted but the menu item does not exist yet;
        // onCreateOptionsMenu then starts it.
        startProgressWhenActionReady = pending;
    }

    private void resetPosition()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Rewinds the seek bar and time text to zero.
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        // Clears the deferred request too, so a later menu creation does not start a spinner that
        // was already stopped.
        startProgressWhenActionReady = false;
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call; without one, nothing at all is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // While the service plays this playlist the bar is enabled and synced: its maximum is
            // the duration, then position, current time and total time are set.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is applied only when no title is shown yet or it reads
                    // no_track, so error and status texts are not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String time;

                    // -1 from the service shows as position 0 and "0:00"; a duration of -1 shows a
                    // total of "0:00" the same way.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The once-a-second progress loop is restarted only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Any previous listener is replaced; only drags by the user seek, and only while
                // this playlist is playing, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Otherwise the controls return to idle: bar disabled at zero, play shown, both times
            // "0:00", no_track title, no blinking, and the rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorradex.acc.Audio480803.PlaylistManager.action.SAVE", null, this,
                Audio480803_PlaylistManager.class);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", "Audio480803_playlist.json");
        // The playlist is handed over through a static before the SAVE Intent is sent, so the
        // manager finds it when it handles the request.
        Audio480803_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        // Starts the blinker that toggles the current-time text.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Stopping forces the time text back to VISIBLE in case a tick left it hidden; without a
        // known time view, nothing is stopped.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are redrawn from the stored preferences, not from the playlist object.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
