/*
 * Runs an audio playlist screen: a list of tracks with transport, shuffle and repeat controls,
 * driven by a bound AudioService and a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or requested from the Audio480813_PlaylistManager service. That
 * service's load, expand and save replies come back as local broadcasts, and
 * PlaylistManagerReceiver installs the result here and in the player. Playback changes flow back
 * through AudioServiceReceiver to the seek bar, title and buttons; onStart binds and registers,
 * onStop saves, unbinds and unregisters. Row context menus set system sounds after permission
 * steps, share, fetch track info behind dialogs, and manage cached downloads.
 */
package com.lorradex.acc;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the transport and mode buttons, and implements the
 * PlaylistAdapter row click and row context-menu listener interfaces; it is passed to the adapter
 * in refreshPlaylistView.
 */
public class Audio480813 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    private static boolean enabled = true;

    /**
     * 0x5265c00 is 86,400,000 ms, that is 24 hours; it is the age limit sent with the playlist
     * load request from onCreate when no track info is involved, and from onRestart after a save.
     */
    private static final int MAX_AGE_MILLIS = 0x5265c00;
    /**
     * Used as the builder path both for the playlist built directly in onCreate and for the empty
     * shell handed to the playlist manager in expandPlaylist, so both carry the same path.
     */
    private static final String PLAYLIST_ID_PREFIX =
            "Audio480813/playlist_911797_739462_480813";
    /**
     * One file name is shared by the load, save and expand requests, so a playlist expanded and
     * saved here is what a later load reads back.
     */
    private static final String PLAYLIST_FILENAME =
            "Audio480813_playlist.json";
    /**
     * cacheConnection first makes the old manifest name the cache service's current file, then
     * loads and merges this per-activity manifest into it.
     */
    private static final String CACHE_MANIFEST_FILENAME =
            "Audio480813_cache.dat";
    private static final String CACHE_MANIFEST_OLD_FILENAME =
            "audio_cache.dat";
    /**
     * Shuffle and repeat modes live in this named preferences file; the list scroll position,
     * player state and current track go to the activity's own getPreferences file instead.
     */
    private static final String AUDIO_PREFERENCE_FILE =
            "com.lorradex.acc.AudioActivity";

    /**
     * Modes are stored as enum name() strings and read back with valueOf, so renaming an enum
     * constant makes a stored value unreadable.
     */
    private static final String PLAYLIST_MODE_KEY =
            "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY =
            "REPEAT_MODE";
    /**
     * These three keys are written together by savePlaylistPosition into the activity's
     * getPreferences file; refreshPlaylistView scrolls the list to the stored list index.
     */
    private static final String LIST_INDEX_KEY =
            "listIndex";
    private static final String PLAYER_STATE_KEY =
            "playerState";
    private static final String CURRENT_TRACK_KEY =
            "currentTrack";

    /**
     * Holds the AudioItem whose track info was being fetched when the state was saved; onCreate
     * restores it, which also makes the playlist load use an age limit of 0.
     */
    private static final String GETTING_TRACK_INFO_KEY =
            "GettingTrackInfo";
    /**
     * lastBadStreamUrl survives recreation under this key, so a stream URL that isNewStreamUrl
     * rejects stays rejected.
     */
    private static final String LAST_BAD_STREAM_URL_KEY =
            "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY =
            "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY =
            "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY =
            "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY =
            "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY =
            "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY =
            "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY =
            "TrackInfoDescription";
    /**
     * Scroll offset of the track-info text, read from the live ScrollView in onSaveInstanceState
     * and applied again by prepareTrackInfoDialog.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY =
            "TrackInfoScrollY";
    /**
     * refreshAnimating and needRefresh are saved under these two keys, so a running refresh
     * spinner and the refresh menu item itself come back after recreation.
     */
    private static final String REFRESH_ACTION_KEY =
            "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED_KEY =
            "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY =
            "PlaylistIsExpandable";
    /**
     * statusText is restored under this key and written straight back to the title view in
     * onCreate.
     */
    private static final String STATUS_TEXT_KEY =
            "StatusText";

    /**
     * The three sound codes serve both as runtime-permission request codes and as selectors in
     * requestStorageAndSetSound and onRequestPermissionsResult, where 1, 2 and 3 map to ringtone,
     * notification and alarm.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;

    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on results
     * that carry it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context menu items carry the action in their group id and the track index in their item id;
     * onContextItemSelected switches on these group ids.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;

    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;

    /**
     * onRowContextMenu adds the cache items with group ids taken from
     * R.array.audio_context_menu_cache_groups, so those array values have to equal 11 to 19 here
     * for the cache cases in onContextItemSelected to match.
     */
    private static final int CACHE_DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CACHE_CANCEL_CONTEXT_MENU_GROUP_ID = 13;
    private static final int CACHE_PLAY_NOW_CONTEXT_MENU_GROUP_ID = 14;
    private static final int CACHE_PLAY_CONTEXT_MENU_GROUP_ID = 15;
    private static final int CACHE_PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int CACHE_STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int CACHE_RESTART_CONTEXT_MENU_GROUP_ID = 18;
    private static final int CACHE_DELETE_FROM_DISK_CONTEXT_MENU_GROUP_ID = 19;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Local broadcasts from the audio service, received by AudioServiceReceiver while the activity
     * is started.
     */
    private static final String AUDIO_STATE_CHANGED_ACTION = "com.lorradex.acc.broadcast.STATE_CHANGED";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION =
            "com.lorradex.acc.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_POSITION_CHANGED_ACTION = "com.lorradex.acc.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED_ACTION = "com.lorradex.acc.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR_ACTION = "com.lorradex.acc.broadcast.ERROR";
    /**
     * Local broadcasts from SetRingtoneService, received by SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET_ACTION = "com.lorradex.acc.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_SERVICE_ERROR_ACTION = "com.lorradex.acc.SetRingtoneService.ERROR";

    /**
     * Reply broadcasts from Audio480813_PlaylistManager, handled by PlaylistManagerReceiver; the
     * LOAD, SAVE and EXPAND actions below are the requests sent to it.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOAD_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXPAND_ACTION =
            "com.lorradex.acc.Audio480813.PlaylistManager.action.EXPAND";
    /**
     * Extras read by the playlist manager; the four RES_ID extras carry resource ids of string
     * arrays, not the arrays themselves.
     */
    private static final String PLAYLIST_MANAGER_FILENAME_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_MAX_AGE_MS_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_STATUS_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA =
            "com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intents for AudioCacheService, used when the cache service is not bound and its methods
     * cannot be called directly.
     */
    private static final String TRACK_CACHE_DOWNLOAD_ACTION =
            "com.lorradex.acc.AudioCache.action.DOWNLOAD";
    private static final String TRACK_CACHE_DELETE_ACTION =
            "com.lorradex.acc.AudioCache.action.DELETE";
    private static final String TRACK_CACHE_FROM_URI_EXTRA =
            "com.lorradex.acc.extra.FROM_URI";
    private static final String TRACK_CACHE_AUTOPLAY_INTENT_EXTRA =
            "com.lorradex.acc.extra.AUTOPLAY_INTENT";
    private static final String TRACK_CACHE_AUTOPLAY_EXTRA =
            "com.lorradex.acc.extra.AUTOPLAY";

    /**
     * One static checker is shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The trackInfo fields hold what the track-info dialog shows; showTrackInfo fills them, they
     * are saved and restored with the instance state, and prepareTrackInfoDialog reads them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up; non-null from the context-menu choice until the
     * lookup ends or is cancelled, and saved with the instance state so the lookup restarts after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask currentTask;
    /**
     * Compared by isNewStreamUrl against a live stream's URL before querying it; volatile, so a
     * write made on any thread is seen by the next read.
     */
    volatile String lastBadStreamUrl;
    /**
     * Resource id of the app label used in share text; -1 until onCreate fills it from
     * Labels.getDefaultLabel.
     */
    int appNameResId = -1;

    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; while true,
     * onCreate asks for the playlist with an age limit of 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * The playlist this screen shows; it can be replaced by the audio service's own instance when
     * both match, or by the playlist manager's after a load or expand.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle; comparing it with the no_track string decides whether
     * incoming titles may overwrite it.
     */
    private String statusText;

    /**
     * A sound request waiting on permissions, as request code and track index with -1 meaning
     * none; they survive the rationale dialog and the trip to the settings screen, and are cleared
     * once the request ends.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;

    /**
     * Tints for the controls, kept until applyToolbarColors replaces them with toolbar or theme
     * colours; the secondary one marks inactive mode indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBinding is set before bindService so onStart does not bind again before
     * onServiceConnected runs; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each flag gates one context-menu entry, and the matching case in onContextItemSelected
     * checks it again.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareActionEnabled = true;

    /**
     * View references are looked up lazily on first use; onStop drops trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * True when the tracks come from sources the playlist manager has to expand; only then does
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    private boolean retainingConfig;

    /**
     * Remembers that a refresh spinner was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;

    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable.
     */
    private boolean needRefresh;

    private MenuItem refreshMenuItem;

    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheService audioCacheService;
    /**
     * cacheHandle is cleared when the cache service disconnects.
     */
    private AudioCacheServiceHandle cacheHandle;

    /**
     * Set from bindService's return value in onStart, so it is true as soon as binding was
     * accepted, before cacheConnection reports the connection.
     */
    private boolean cacheBound;

    /**
     * Toolbar swatch colour, also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Blink phase, read and flipped by the blink runnable.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistView acts on it first resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When set, track 0 is played once service and playlist are both ready; onCreate resets it and
     * it is cleared once acted on.
     */
    private boolean playFirstPending;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's before running any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference, and get() may yield null,
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls as soon as the service is known, before the playlist
            // reconciliation below.
            updatePlaybackUi();

            // A paused track of this playlist makes the current-time label blink.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's, with start
                // position 0 and no resume.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // For a matching playlist the service's instance is adopted, so this screen
                    // and the service share one current index and state; a different playlist is
                    // left playing untouched.
                    boolean same = playlist.matches(activePlaylist);
                    if (same) {
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // Only one pending play runs: an explicit auto-play index wins over the play-first
                // flag, and both are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, whose methods are then called directly instead of through
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The order matters: the old manifest name is made current first, and the per-activity
            // manifest is then loaded and merged into it.
            audioCacheService.setCurrentFile(CACHE_MANIFEST_OLD_FILENAME);
            audioCacheService.loadAndMerge(CACHE_MANIFEST_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The handle belongs to the connection, so it is dropped with it.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each run flips timeBlinkOn and sets the time label's visibility from the value it had
     * before the flip, so the label alternates between visible and invisible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Keeps the seek bar and time label in step with playback, re-posting itself every 1000 ms
     * while the service reports playing, and stopping once it does not.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the loop when the service is gone or onStop has dropped the seek bar.
            if (audioService == null || seekBar == null) {
                return;
            }
            int seekPos = audioService.getCurrentPosition();
            // A position of -1 still goes to the seek bar as -1, while the label shows 0:00.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                String posString = TimeFormatter.format(seekPos);
                setCurrentTimeText(posString);
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000L);
            }
        }
    };

    /**
     * Lower-cases the activity type and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String activityType = "Audio";
        String prefix = activityType.toLowerCase();

        return prefix + "_event";
    }

    /**
     * Builds share text for one item: the title plus whichever of album, artist and year are
     * non-empty in parentheses, then the URI when the item asks for it, all placed into the
     * listening_to string. Example: title Song, no album, artist Band, year 1999 gives Song (Band,
     * 1999). A null item yields the listening_to string with empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioYear = audioItem.year;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                // Parts are joined with comma and space and wrapped once in parentheses; when the
                // album is missing, artist or year starts the list without a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += audioAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + audioArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += audioArtist;
                        if (hasYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else if (hasYear) {
                        trackTitle += audioYear;
                    }
                    trackTitle += ")";
                }
                // A shared URL is appended after a space.
                if (audioItem.shouldShareUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                itemText = trackTitle;
            } else {
                // Without a title the URI stands in, and shouldShareUrl is not consulted.
                String urlString = audioItem.uri;
                if (urlString != null && urlString.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Sets a track as a system sound at once when storage permission is granted; otherwise it
     * records the request and either shows a rationale dialog or asks for the permission directly,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSetSound(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, OK asks for the permission using the stored request code;
            // Cancel, any other button and backing out all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio480813.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Without a rationale the permission is requested at once; the pending fields stay
                // set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            // Permission already held: the request code picks the RingtoneManager type, the sound
            // is set now and the pending request is cleared. An unknown code sets nothing.
            switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge with it;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        Intent loadIntent = new Intent(PLAYLIST_LOAD_ACTION, null, this,
                Audio480813_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MS_EXTRA, maxAge);
        startService(loadIntent);
    }

    /**
     * Takes a metadata result for a track and shows it in the track-info dialog, doing the UI work
     * on the main thread through handler.
     */
    void showTrackInfo(final AudioItem item, final ItemResult data) {
        clearTrackInfoRequest();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String info = "";
                    // Compares against the shared empty ItemResult by reference, so only that exact
                    // object selects the no-metadata branch.
                    if (data != null && data != ItemResult.empty()) {
                        // Example: item title Radio One and song title Hit give Radio One, a blank
                        // line, then Hit; an empty song title leaves just the item title.
                        String lineEnd = System.getProperty("line.separator");
                        String trackTitle = data.getSongTitle();
                        if (trackTitle.length() > 0) {
                            trackTitle = item.title + lineEnd + lineEnd + data.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackInfoTitle = trackTitle;
                        int statusResId;
                        // Any non-zero status counts as online.
                        if (data.status != 0) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        // The status line comes first, then listeners, peak, maximum and bitrate,
                        // each on its own line.
                        info = getString(statusResId)
                                + lineEnd
                                + getString(R.string.metadata_current_listeners,
                                        data.currentListeners, data.uniqueListeners)
                                + lineEnd
                                + getString(R.string.metadata_peak_listeners,
                                        data.peakListeners) + lineEnd
                                + getString(R.string.metadata_max_listeners,
                                        data.maxListeners) + lineEnd
                                + getString(R.string.metadata_bitrate,
                                        data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so only title, stream details and
                    // description appear, and the text starts at the top.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The result of isNewStreamUrl is discarded here, and lastBadStreamUrl is not
                    // updated by this call.
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: a later cancel of the progress dialog no longer affects it.
     */
    void clearTrackInfoRequest() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle indicator: the shuffle icon in the secondary colour for SEQUENTIAL or any
     * other mode, and for SHUFFLE only a primary tint, leaving the icon as it is.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL:
                Resources res = getResources();
                Drawable shuffleDrawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffle.setImageDrawable(shuffleDrawable);
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                Resources res2 = getResources();
                Drawable shuffleDrawable2 = res2.getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffle.setImageDrawable(shuffleDrawable2);
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, updates the
     * indicator, persists the mode and shows msg when it is not empty.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the playlist at once.
                playlist.shuffle();
            }
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports that its
                // order differs from this screen's playlist; with no local playlist it is always
                // reshuffled.
                boolean samePlaylist = this.playlist != null ? playlist.hasSameOrder(this.playlist) : false;
                if (!samePlaylist) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            android.content.SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * Shows the repeat mode: the plain repeat icon in the secondary colour for OFF or any other
     * mode, the plain icon in the primary colour for ALL_TRACKS, and the repeat-one icon in the
     * primary colour for ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                Resources res = getResources();
                Drawable repeatDrawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                repeat.setImageDrawable(repeatDrawable);
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                Resources res1 = getResources();
                Drawable allDrawable = res1.getDrawable(R.drawable.ic_repeat_black_24dp);
                repeat.setImageDrawable(allDrawable);

                int themeColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                repeat.setColorFilter(themeColor);

                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                Resources res3 = getResources();
                Drawable oneDrawable = res3.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeat.setImageDrawable(oneDrawable);
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                Resources res2 = getResources();
                Drawable drawable = res2.getDrawable(R.drawable.ic_repeat_black_24dp);
                repeat.setImageDrawable(drawable);
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the indicator, persists
     * the mode and shows msg when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        AudioService service = audioService;

        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            android.content.SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist matches this
     * screen's; otherwise play shows. Example: the service playing another screen's playlist
     * leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, resolved by the
     * service, exists on disk; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadStreamUrl, so with
     * lastBadStreamUrl null every non-null URL passes.
     */
    private boolean isNewStreamUrl(final String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Used when the app may not modify system settings: it records the request and asks for
     * confirmation, and OK opens the system write-settings page for this package; onActivityResult
     * then checks again and continues with the storage step.
     */
    private void requestWriteSettingsAndSetSound(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Audio480813 activity = Audio480813.this;
                    // Opened for a result with request code 50, so onActivityResult can resume the
                    // pending sound request when the user returns.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    Uri uri = Uri.parse("package:com.lorradex.acc");
                    intent.setData(uri);
                    activity.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very instance nothing needs remapping; when
                // it holds a non-matching playlist the service is left alone.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the playing item;
                    // otherwise the playing item is found in the new list by equality, then by
                    // URI. Example: service index -1 and the playing URI at position 5 of the new
                    // list give index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list, -1, is not applied.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses a single Toast so a new message replaces the shown text instead of queueing another
     * toast; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Chooses control colours and applies them: a swatch other than -1 becomes the primary colour;
     * otherwise the toolbar theme's primary text colour does if that theme attribute is set, else
     * the previous colour stays.
     */
    private void applyToolbarColors(int primarySwatch) {
        if (primarySwatch != -1) {
            primaryColor = primarySwatch;
        } else {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        // The secondary colour defaults to the primary one and is replaced by the toolbar theme's
        // secondary text colour when that theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        // Transport buttons, title and times take the primary colour; the shuffle and repeat
        // indicators take the secondary one.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Validates and sends a set-as-sound request: external storage must be mounted, a playlist
     * must exist, the index must be valid, the track must not be live, and a ringtone needs a
     * phone. Passing requests go to SetRingtoneService with the item, audio folder and type, and
     * the outcome comes back as a broadcast.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtone) {
        // mounted is the state string reported for usable external storage.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String ringtoneType = getSoundTypeName(ringtone);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist list = playlist;
        if (list == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (list.isValidIndex(trackIndex)) {
            selectedItem = list.getItem(trackIndex);
        }

        if (selectedItem != null) {
            if (selectedItem.type.isLive()) {
                String ringtoneType = getSoundTypeName(ringtone);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                return;
            }

            // Notification and alarm sounds are allowed without telephony; only the ringtone needs
            // it.
            boolean isTelephoneDevice = hasPhoneService();

            if (!isTelephoneDevice && ringtone == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_ITEM", selectedItem);
            ringtoneIntent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_FOLDER", list.audioFolder);
            ringtoneIntent.putExtra("com.lorradex.acc.SetRingtoneService.RINGTONE_TYPE", ringtone);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Makes trackIndex current and, when the adapter has an item there and the service is known,
     * asks the service to play it; without a service only the current index moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // The whole playlist goes to the service with start position 0 and no resume, so the
            // chosen track starts from the beginning.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            String action = audioService.getPlayAction();
            Intent playIntent = new Intent(action, null, this, audioService.getClass());
            playIntent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;

            // The play intent also serves to bind when no connection exists yet; otherwise the
            // controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and only the three supported types reach it here.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays: an empty
     * playlist carrying path, modes and owner class is handed over first, then the EXPAND request
     * names the arrays and asks for a save afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null,
                getApplicationContext(), Audio480813_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = PLAYLIST_ID_PREFIX;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        playlistBuilder.playlistMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        playlistBuilder.repeatMode = repeatMode;
        String className = getClass().getName();
        playlistBuilder.ownerClassName = className;

        Playlist newPlaylist = playlistBuilder.build();
        // The shell goes through the manager's static setter before the service starts, so the
        // service finds it when it handles EXPAND.
        Audio480813_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, R.array.Audio480813_track_files);
        intent.putExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, R.array.Audio480813_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio480813_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, R.array.Audio480813_track_types);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, scrolls to the saved list position, then acts on a pending auto-play once both
     * playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio480813);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            playlistAdapter.setPlaylist(playlist);
        }

        // The saved index comes from savePlaylistPosition, and is 0 when nothing was saved.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        boolean play = false;

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so play is true when the service is stopped, or when it is
            // paused on a different playlist. Example: paused on this same playlist gives false,
            // so nothing plays, but the request is still consumed.
            play = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
            if (play) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            play = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
            if (play) {
                playTrackAt(0);
            }
        } else {
            // With nothing pending the method ends here.
            return;
        }
        // Reached only after one of the two pending branches ran, whether or not it played.
        playFirstPending = false;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from preferences, OFF when none is stored. valueOf never returns null,
     * so the later fallbacks to the playlist, the service or OFF apply only when
     * getSharedPreferences gives null; an unrecognised stored name throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeStr = pref.getString(REPEAT_MODE_KEY, defaultValue);
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the shuffle mode the same way, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String defaultValue = Playlist.PlaylistMode.SEQUENTIAL.name();
            String modeStr = pref.getString(PLAYLIST_MODE_KEY, defaultValue);
            mode = Playlist.PlaylistMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index, in the activity's preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                android.content.SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        String stateName = state.name();
                        editor.putString(PLAYER_STATE_KEY, stateName);

                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whatever the playback state; false
     * when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.matches(servicePlaylist);
        }
        return playing;
    }

    /**
     * Below Android 6.0 (API 23) no special permission is needed, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns false only when the phone type is PHONE_TYPE_NONE; every other type, and a missing
     * TelephonyManager, count as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                hasPhoneService = false;
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_SIP:
                break;
            default:
                break;
            }
        }
        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshAnimating
     * so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and clears the pending flag either way.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the controls up to date with the service: when it plays this playlist the seek bar,
     * title, times and buttons follow its state; otherwise everything is reset to the idle
     * no-track view and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, since onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The duration becomes the bar's maximum, so positions reported by the service
                    // map straight onto progress.
                    seekBar.setMax(duration);

                    // The service's title is taken only when no title is shown yet, or the shown
                    // one is the no-track text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPos = audioService.getCurrentPosition();
                    String posString;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        posString = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);
                    String totalTime;
                    int totalMillis = audioService.getDuration();
                    if (totalMillis != -1) {
                        totalTime = TimeFormatter.format(totalMillis);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // Starts the once-a-second position loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags count; they seek the service only while it plays this
                        // playlist, but always update the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String posString = TimeFormatter.format(progress);
                            setCurrentTimeText(posString);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                stopTimeBlink();

                // Rows are redrawn so they reflect the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to PLAYLIST_FILENAME; the playlist
     * goes through the static setter first because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null, this,
                Audio480813_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio480813_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink and leaves the time label visible.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the modes stored in preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other position starts playing that row.
     */
    @Override
    public final void onRowClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: each entry's group id names the action and its item id is the
     * row index; entries appear only for a valid index and as their flags allow, and the ringtone
     * entry also needs a phone.
     */
    @Override
    public final void onRowContextMenu(ContextMenu contextMenu, int index) {
        Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(
                    TRACK_INFO_CONTEXT_MENU_GROUP_ID, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            boolean hasPhone = hasPhoneService();
            if (hasPhone) {
                contextMenu.add(
                        RINGTONE_CONTEXT_MENU_GROUP_ID, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            contextMenu.add(
                    NOTIFICATION_CONTEXT_MENU_GROUP_ID, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(
                    ALARM_CONTEXT_MENU_GROUP_ID, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(
                    SHARE_CONTEXT_MENU_GROUP_ID, index, 0,
                    R.string.audio_context_menu_share);
        }
        // The offline cache actions, for a track that can be cached
        if (audioItem != null && audioItem.isDownloadable()) {
            String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
            int[] cacheGroups = getResources().getIntArray(R.array.audio_context_menu_cache_groups);
            // Titles and group ids are paired by position, so the group array must be at least as
            // long as the title array.
            for (int i = 0; i < cacheActions.length; i++) {
                contextMenu.add(cacheGroups[i], index, 0, cacheActions[i]);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480813_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a sound request is
     * pending, it moves on to the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStorageAndSetSound(permissionRequestCode,
                            permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play: {
            if (audioService != null) {
                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                String playAction = audioService.getPlayAction();
                Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        }
        case R.id.pause: {
            if (audioService != null) {
                String pauseAction = audioService.getPauseAction();
                Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }
        case R.id.prev: {
            // When the service plays this playlist, previous and next are sent to it; otherwise
            // they only move this playlist's current index and redraw the list.
            if (isPlayingCurrentPlaylist()) {
                String prevAction = audioService.getPreviousAction();
                Intent prevIntent = new Intent(prevAction, null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        case R.id.next: {
            if (isPlayingCurrentPlaylist()) {
                String nextAction = audioService.getNextAction();
                Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(advanceReason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode
        // counts as on.
        case R.id.indicator_shuffle:
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, msg);
            }
            break;
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step.
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF: {
                Playlist.RepeatMode nextMode = Playlist.RepeatMode.ONE_TRACK;
                String msg = getString(R.string.repeating_current_song);
                setRepeatMode(nextMode, msg);
                break;
            }
            case ONE_TRACK: {
                Playlist.RepeatMode nextMode = Playlist.RepeatMode.ALL_TRACKS;
                String msg = getString(R.string.repeating_all_songs);
                setRepeatMode(nextMode, msg);
                break;
            }
            case ALL_TRACKS: {
                Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
                String msg = getString(R.string.repeat_is_off);
                setRepeatMode(nextMode, msg);
                break;
            }
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles context menu choices: the item id is the row index and the group id picks the
     * action. Handled groups return true even when their flag or a missing playlist makes them do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items without an id, -1, go to the base class.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int id = menuItem.getGroupId();
        switch (id) {
        case RINGTONE_CONTEXT_MENU_GROUP_ID:
            if (!ringtoneMenuEnabled)
                break;

            // Each sound entry first makes sure the app may write system settings, then that
            // storage may be written, before setTrackAsSound runs.
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                requestStorageAndSetSound(RINGTONE_REQUEST_CODE, index);
            } else {
                requestWriteSettingsAndSetSound(RINGTONE_REQUEST_CODE, index);
            }
            break;
        case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
            if (!notificationMenuEnabled)
                break;

            canWrite = canWriteSettings();
            if (canWrite) {
                requestStorageAndSetSound(NOTIFICATION_REQUEST_CODE,
                        index);
            } else {
                requestWriteSettingsAndSetSound(NOTIFICATION_REQUEST_CODE,
                        index);
            }
            break;
        case ALARM_CONTEXT_MENU_GROUP_ID:
            if (!alarmMenuEnabled)
                break;

            canWrite = canWriteSettings();
            if (canWrite) {
                requestStorageAndSetSound(ALARM_REQUEST_CODE,
                        index);
            } else {
                requestWriteSettingsAndSetSound(ALARM_REQUEST_CODE,
                        index);
            }
            break;
        case SHARE_CONTEXT_MENU_GROUP_ID: {
            if (!shareMenuEnabled)
                break;

            Playlist playlist = this.playlist;
            Intent result = null;
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);

                if (selectedItem != null) {
                    // Share text comes from getNowPlayingText, with the app label as the fallback
                    // for empty text.
                    String nowPlaying = getNowPlayingText(selectedItem);
                    if (nowPlaying.length() == 0) {
                        String appName = Labels.getLabel(
                                this, appNameResId);
                        nowPlaying = getString(R.string.listening_to,
                                appName);
                    }
                    result = new Intent("android.intent.action.SEND");
                    result.setType("text/plain");
                    result.putExtra("android.intent.extra.TEXT", nowPlaying);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (result != null) {
                startActivity(result);
            }
            break;
        }
        case TRACK_INFO_CONTEXT_MENU_GROUP_ID: {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // The lookup itself starts in onPrepareDialog when the progress dialog is
                    // shown.
                    pendingItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            break;
        }
        // Download-and-play builds a PLAY intent for AudioService for this row, wraps it in a
        // PendingIntent and hands that to the cache service to fire once the download is done;
        // live and non-downloadable items are skipped.
        case CACHE_DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID: {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so an earlier
                    // PendingIntent with the same intent is not matched and reused.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String itemTitle = audioItem.title;
                    Intent playIntent = new Intent("com.lorradex.acc.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_ID", playlistId);
                    }
                    String plPrefix = Audio480813_PlaylistManager.getPrefix();
                    playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_MANAGER_PREFIX", plPrefix);
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.lorradex.acc.extra.TITLE", itemTitle);
                    }
                    // The play intent also carries a PendingIntent that reloads the playlist file,
                    // alongside the playlist id, manager prefix and title.
                    Intent loadIntent = Audio480813_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                    PendingIntent playlistLoadPi = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.lorradex.acc.extra.PLAYLIST_LOAD_INTENT",
                            playlistLoadPi);

                    PendingIntent autoPlayPi = PendingIntent.getService(this,
                            requestCode, playIntent, 0);

                    if (autoPlayPi != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the auto-play extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPi);
                        } else {
                            Intent downloadIntent = new Intent(TRACK_CACHE_DOWNLOAD_ACTION, null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(TRACK_CACHE_FROM_URI_EXTRA, audioItem.uri);
                            downloadIntent.putExtra(TRACK_CACHE_AUTOPLAY_EXTRA, true);
                            downloadIntent.putExtra(TRACK_CACHE_AUTOPLAY_INTENT_EXTRA, autoPlayPi);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Downloads without playing; live and non-downloadable items are skipped.
        case CACHE_DOWNLOAD_CONTEXT_MENU_GROUP_ID: {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        Intent downloadIntent = new Intent(TRACK_CACHE_DOWNLOAD_ACTION, null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(TRACK_CACHE_FROM_URI_EXTRA, item.uri);
                        downloadIntent.putExtra(TRACK_CACHE_AUTOPLAY_EXTRA, false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }
        // Cancelling needs a bound cache service and has no intent fallback.
        case CACHE_CANCEL_CONTEXT_MENU_GROUP_ID: {
            if (this.playlist != null && audioCacheService != null) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        }
        case CACHE_PLAY_NOW_CONTEXT_MENU_GROUP_ID:
        case CACHE_PLAY_CONTEXT_MENU_GROUP_ID:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when this row is the current track of the playlist the service
        // is playing.
        case CACHE_PAUSE_CONTEXT_MENU_GROUP_ID: {
            if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                String pauseAction = audioService.getPauseAction();
                Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        }
        case CACHE_STOP_CONTEXT_MENU_GROUP_ID: {
            if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                String stopAction = audioService.getStopAction();
                Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }
        // Restarting the service's current track seeks to 0 and resets the stored cache progress;
        // for any other track only the stored progress is reset, which needs the cache service.
        // The list is redrawn when something changed.
        case CACHE_RESTART_CONTEXT_MENU_GROUP_ID: {
            boolean updated = false;

            if (audioService != null && this.playlist != null) {
                boolean isCurrent = this.playlist.matches(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index);

                if (isCurrent) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                    }
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Deletes the cached copy directly, or through a DELETE intent when the service is not
        // bound.
        case CACHE_DELETE_FROM_DISK_CONTEXT_MENU_GROUP_ID: {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(item.uri);
                    } else {
                        Intent deleteIntent = new Intent(TRACK_CACHE_DELETE_ACTION, null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(TRACK_CACHE_FROM_URI_EXTRA, item.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the screen: inflates the music controls, wires buttons and the list, restores saved
     * state, reads the auto-play extra, then either builds the playlist from resources or asks the
     * playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480813_activity_title);
        // The controls stub is replaced by R.layout.music_controls; if inflation gives no view the
        // stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the ids from the inflated controls' own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list's size does not depend on its content, which setHasFixedSize declares.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = Labels.getDefaultLabel(this);
        }

        boolean showingInfo = false;

        // Restores track-info and refresh state; a pending lookup counts as showing info even when
        // the dialog itself was not showing.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingInfo;
            lastBadStreamUrl = savedInstanceState.getString(LAST_BAD_STREAM_URL_KEY);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            needRefresh = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to play as soon as playlist and service are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file,
        // with age limit 0 while track info is involved and 24 hours otherwise; a fixed playlist
        // is built straight from the four resource arrays.
        if (!Audio480813_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480813_track_types,
                    R.array.Audio480813_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                } else {
                    maxAge = MAX_AGE_MILLIS;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = PLAYLIST_ID_PREFIX;
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio480813_track_files,
                        R.array.Audio480813_track_titles,
                        R.array.Audio480813_track_descriptions,
                        R.array.Audio480813_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                playlistBuilder.playlistMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                playlistBuilder.repeatMode = repeatMode;
                String className = getClass().getName();
                playlistBuilder.ownerClassName = className;
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start recomputes expandability, and a running expand shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480813_track_types,
                        R.array.Audio480813_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio480813_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so theme colours are used until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills or starts it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String msg;
        Dialog dialog = null;
        switch (id) {
        // The inflated view is kept in trackInfoView for prepareTrackInfoDialog and for saving the
        // scroll position; OK and cancel both end showingTrackInfo.
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case PROGRESS_DIALOG:
            dialog = new ProgressDialog(this);
            ProgressDialog progress = (ProgressDialog)dialog;
            msg = getString(R.string.getting_track_info);
            progress.setMessage(msg);
            progress.setIndeterminate(true);
            // Cancelling stops the running lookup, forgets the request and removes the dialog so
            // the next show creates it afresh; with no task running, cancelling only dismisses.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);

                        currentTask = null;
                        pendingItem = null;

                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action, keeps the refresh item only when a refresh
     * is possible, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuId = R.menu.audio_list_options_menu;
        inflater.inflate(menuId, menu);

        MenuItem shareItem;
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running lookup and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options items: the shuffle items set the mode but report unhandled so the base class also
     * sees them, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.shuffle_mode_off:
            Playlist.PlaylistMode offMode = Playlist.PlaylistMode.SEQUENTIAL;
            setShuffleMode(offMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            Playlist.PlaylistMode shuffleMode = Playlist.PlaylistMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);

                handled = true;
            } else {
                handled = false;
            }

            break;
        case R.id.repeat_mode_single:
            Playlist.RepeatMode repeatModeSingle = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(repeatModeSingle, null);

                handled = true;
            } else {
                handled = false;
            }

            break;
        case R.id.repeat_mode_all:
            Playlist.RepeatMode repeatModeAll = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(repeatModeAll, null);

                handled = true;
            } else {
                handled = false;
            }

            break;
        case R.id.stop:
            AudioService service = audioService;
            if (service != null) {
                String stopAction = service.getStopAction();
                Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(stopIntent);
            }

            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Refresh stores the list position first, then re-expands the playlist through the
        // manager.
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            break;
        // Share prefers the service's now-playing text plus, when wanted, the track URI; without a
        // track it uses this playlist's current item, and empty text falls back to the app label.
        case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUrl()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, Labels.getLabel(this, appNameResId));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            break;
        }
        default:
            handled = false;
            break;
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog's views from the track-info fields.
     */
    void prepareTrackInfoDialog() {
        // Filled only while the info dialog is meant to be visible and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                // An empty title shows the track_has_no_title text; every other section is hidden
                // together with its heading and line views when its text is empty.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            View artistView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistView != null) {
                    artistView.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            View albumView = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumView != null) {
                    albumView.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            View yearView = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearView != null) {
                    yearView.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View descriptionView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the text has been laid out, restoring
                    // trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        Runnable scrollAction = new Runnable() {
                            @Override
                            public final void run() {
                                int scrollX = 0;
                                scrollView.scrollTo(scrollX, trackInfoScrollY);
                            }
                        };
                        scrollView.post(scrollAction);
                    }
                }

            }
        }
    }

    /**
     * Before each show, the info dialog is filled from the fields and the progress dialog starts
     * the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG: {
            prepareTrackInfoDialog();
            break;
        }
        case PROGRESS_DIALOG: {
            // With nothing to look up, the progress dialog removes itself on the next main-thread
            // turn.
            AudioItem item = pendingItem;
            if (item != null) {
                final AudioItem audioItem = item;

                // Live streams are queried with TrackLoader only when the URL differs from
                // lastBadStreamUrl. Otherwise the dialog opens with empty stream data.
                if (item.type.isLive()) {
                    // The stream task reports through Audio480813TrackLoaderCallback and failures
                    // through the error runnable.
                    boolean differentUrl = isNewStreamUrl(item.uri);
                    if (differentUrl) {
                        pendingItem = item;
                        TrackLoader task = new TrackLoader(new Audio480813TrackLoaderCallback(this, audioItem),
                                new Audio480813TrackInfoErrorRunnable(this));
                        currentTask = task;
                        String[] params = new String[] { item.uri };
                        task.execute(params);
                    } else {
                        clearTrackInfoRequest();
                        handler.post(new Audio480813EmptyTrackInfoRunnable(this, item));
                    }
                } else {
                    // A dialog restored before the reloaded playlist has arrived waits for it;
                    // the playlist receiver shows the dialog again.
                    if (item.isAsset() && playlist == null) {
                        break;
                    }

                    pendingItem = item;

                    // Non-live items report through Audio480813TrackInfoCallback; bundled assets
                    // are read from the app's assets and other URIs remotely.
                    InfoCallback listener = new Audio480813TrackInfoCallback(this, audioItem);

                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetFileTask task = new AssetFileTask(listener, new Audio480813TrackInfoErrorRunnable(this));
                        currentTask = task;
                        try {
                            // Assets sit under the playlist's audio folder when one is set.
                            // Example: folder sounds and URI a.mp3 open sounds/a.mp3.
                            String fileName = item.uri;
                            String soundFolder = playlist.audioFolder;
                            if (soundFolder != null && !"".equals(soundFolder)) {
                                fileName = soundFolder + "/" +
                                        fileName;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { assetFile });
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio480813EmptyTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener, new Audio480813TrackInfoErrorRunnable(this));
                        currentTask = task;
                        String[] params = new String[] { item.uri };
                        task.execute(params);
                    }
                }
            } else {
                if (handler != null) {
                    Runnable removeDialogAction = new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    };
                    handler.post(removeDialogAction);
                }
            }
            break;
        }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for the stored track index when the first result is a
     * grant; the pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On returning to an expandable playlist, resets the ad manager and follows the manager's last
     * status: EXPANDED re-expands, SAVED reloads with the 24-hour age limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.reset();

        PlaylistStatus status = Audio480813_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(MAX_AGE_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and track-info state; the scroll offset is read from the live dialog view
     * only while info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_STREAM_URL_KEY, lastBadStreamUrl);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(REFRESH_ACTION_KEY, refreshAnimating);
        outState.putBoolean(REFRESH_ACTION_NEEDED_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the three local receivers unless already done, then
     * refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action binds with player type 0, and BIND_AUTO_CREATE creates the service
            // if it is not running.
            String action = "com.lorradex.acc.audio.action.START";
            Intent startIntent = new Intent(action,
                    null, this, AudioService.class);
            startIntent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a refused binding is tried again on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.lorradex.acc.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED_ACTION);
            filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(AUDIO_POSITION_CHANGED_ACTION);
            filter.addAction(AUDIO_TRACK_CHANGED_ACTION);
            filter.addAction(AUDIO_ERROR_ACTION);
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_SERVICE_ERROR_ACTION);
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_MANAGER_ERROR_ACTION);
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, drops cached views and stops
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {

            boolean isBusy = Audio480813_PlaylistManager.isSavingOrExpanding(this);
            if (!isBusy) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A valid main swatch colours the toolbar field and the music controls background; the text
     * swatch then sets the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int mainSwatch, int textSwatch) {
        if (mainSwatch != -1) {
            toolbarColor = mainSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring every broadcast while the service's
     * playlist does not match this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean rightPlayer = isPlayingCurrentPlaylist();

            if (!rightPlayer) {
                return;
            }

            if (AUDIO_STATE_CHANGED_ACTION.equals(action)) {
                String stateCode = intent.getStringExtra("com.lorradex.acc.extra.STATE");
                intent.getIntExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                switch (state) {
                // Preparing shows the new title and the pause button, stops any blink and puts the
                // position back to 0:00.
                case Preparing:
                    if (audioService != null) {
                        String newTitle = audioService.getNowPlayingText();
                        setTrackTitle(newTitle);
                    }
                    updatePlayPauseButtons(true);

                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets position and buttons and blanks a real title, while the no-track
                // text stays.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    stopTimeBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused shows play and starts the time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }

                // After any state change the rows are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (AUDIO_POSITION_CHANGED_ACTION.equals(action)) {
                // Position updates apply only while the seek bar exists; a missing extra counts as
                // 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.lorradex.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    String posString = TimeFormatter.format(seekPos);
                    setCurrentTimeText(posString);
                }
            } else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.lorradex.acc.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string; while stopped, new text blanks a shown
                // real title instead of replacing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    String noTrack = getString(R.string.no_track);
                    nowPlayingText = noTrack;
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (AUDIO_TRACK_CHANGED_ACTION.equals(action)) {
            } else if (AUDIO_ERROR_ACTION.equals(action)) {
                // An error message replaces the title.
                String error = intent.getStringExtra("com.lorradex.acc.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with playback, in the
     * background; it reads everything through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio480813 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Works only with both a playlist and a bound cache service.
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;
            if (localPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With the audio service known, playback state is synced as well.
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no
                    // track matches as playing.
                    AudioItem playingItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItems = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked downloaded loses the mark when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on; a
                                // PLAYING or STREAMING record that is no longer the service's
                                // current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!isSame || !sameItems)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change otherwise.
                            if (isSame && sameItems) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled; continue
                    // skips records already consistent, so changed counts real updates.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Reports whether any record changed; onPostExecute redraws the list only then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {

            Boolean result = (Boolean)object;

            // No redraw after cancellation or when the list is gone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes playlists delivered by the playlist manager and installs them here and in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the playlist is swapped: the service counts as following this
                // screen when it has no playlist or one matching the old playlist.
                boolean playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist existing = Audio480813_PlaylistManager.getCurrentPlaylist();

                if (existing != null) {
                    // The manager's playlist replaces this screen's, with the stored modes
                    // reapplied from preferences.
                    playlist = existing;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A track-info lookup that waited for the playlist, with a pending item but no
                    // task, is started now.
                    if (pendingItem != null && currentTask == null) {
                        showDialog(PROGRESS_DIALOG);
                    }
                    updateModeIndicators();
                    // The loaded playlist is saved back, then the controls refresh and a paused
                    // track blinks.
                    savePlaylist();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // With no usable saved file the playlist is expanded from resources.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {

                boolean playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist existing = Audio480813_PlaylistManager.getCurrentPlaylist();

                if (existing != null) {
                    playlist = existing;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (pendingItem != null && currentTask == null) {
                        showDialog(PROGRESS_DIALOG);
                    }

                    updateModeIndicators();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expand, whether or not a playlist came back.
                hideRefreshProgress();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_MANAGER_ERROR_ACTION.equals(action)) {
                String statusString = intent
                        .getStringExtra(PLAYLIST_MANAGER_STATUS_EXTRA);
                if (statusString != null) {
                    // Only an expand error stops the spinner; valueOf throws for an unknown status
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {

            } else if (RINGTONE_SERVICE_ERROR_ACTION.equals(action)) {

            }

        }
    }
}
