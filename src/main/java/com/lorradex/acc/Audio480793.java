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

import com.lorradex.acc.AudioService.PlaybackState;
import com.lorradex.acc.CacheItem.CacheState;
import com.lorradex.acc.Playlist.PlaylistMode;
import com.lorradex.acc.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for every control button and the row click and row context
 * menu listener handed to PlaylistAdapter in refreshPlaylistView, so all user actions arrive
 * through onClick, onRowClick, onRowContextMenu and onContextItemSelected.
 */
public class Audio480793 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

  /**
   * Turns a RingtoneManager sound type into the label used in startSetRingtone's error toasts. Its
   * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, which the permission paths
   * derive from request types 1 to 3; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeLabel(int soundType) {
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }

  /**
   * -1 means not resolved yet; onCreate fills it from Labels.getDefaultLabel, and both share paths
   * use it for a fallback text naming the app when no track text is available.
   */
  int appNameResId = -1;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private boolean retainingInstance;
  /**
   * The playlist the screen shows. It is null until onCreate builds it or the playlist manager
   * delivers one, and it can be swapped for the service's own instance when the two match
   * (playerConnection) or for the manager's static playlist on PLAYLIST_LOADED and
   * PLAYLIST_EXPANDED.
   */
  private Playlist playlist;
  /**
   * Set when playerConnection connects and cleared only in onDestroy; serviceBound, not this
   * field, tracks whether the connection is live.
   */
  private AudioService audioService;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Whether the resource track list can be expanded by the playlist manager. It decides whether
   * onCreate asks the manager to load or builds the playlist itself, and whether onRestart and
   * onStop talk to the manager; it is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When true onCreateOptionsMenu keeps the refresh item; it is set together with
   * playlistExpandable and saved in instance state.
   */
  private boolean needsRefreshAction;
  /**
   * When true, playback starts at track 0 as soon as both the service and the playlist are
   * present, in playerConnection or refreshPlaylistView; it is cleared there after use, and
   * onCreate resets it to false.
   */
  private boolean autoPlayPending;
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh spin was requested while refreshMenuItem did not exist yet, so
   * onCreateOptionsMenu can start it on the new item; saved across recreation and cleared by
   * stopRefreshSpin.
   */
  private boolean refreshAnimating;
  private PlayerType playerType = PlayerType.STREAM;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheService audioCacheService;
  /**
   * Holds the result of bindService in onStart, so a failed bind stays false and is tried again on
   * the next start; onStop unbinds only when it is true.
   */
  private boolean cacheBound;
  private AudioCacheServiceHandle cacheServiceHandle;

  /**
   * Track whose info the please-wait dialog is fetching. It is non-null from the context menu
   * choice until the lookup completes, is cancelled or fails, and it is saved as a Parcelable so a
   * recreated activity can issue the lookup again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup for pendingTrackInfoItem, non-null from onPrepareDialog starting it until
   * clearTrackInfoRequest, a cancel or onDestroy. PlaylistManagerReceiver reshows the please-wait
   * dialog only while it is null, so a running lookup is not started twice.
   */
  MetadataTask metadataTask;
  /**
   * URL compared by isNewStreamUrl: a live stream whose URL equals it skips the network lookup and
   * shows the stored info. It is saved and restored with instance state, and volatile so each read
   * sees the latest write from any thread.
   */
  volatile String lastBadStreamUrl;

  /**
   * True while the track info dialog is meant to be visible; set just before showDialog, cleared
   * by the dialog's OK button or cancel, and saved so prepareTrackInfoDialog fills the restored
   * dialog and onCreate passes age limit 0 to the manager.
   */
  boolean showingTrackInfo;
  /**
   * Content view of the track info dialog, inflated once in onCreateDialog; prepareTrackInfoDialog
   * fills it and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the track info ScrollView, captured in onSaveInstanceState only
   * while the dialog shows and reapplied by a posted scrollTo in prepareTrackInfoDialog;
   * showTrackInfo resets it to 0 for new data.
   */
  int trackInfoScrollY;

  /**
   * Shuffle and repeat modes are stored by enum name in the named preferences from
   * getPlayerPreferences; the list scroll index, player state and current track below go to the
   * activity's own getPreferences file instead.
   */
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String KEY_LIST_INDEX = "listIndex";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  /**
   * Name of the SharedPreferences file behind getPlayerPreferences; reading stored modes back
   * depends on it staying the same.
   */
  private static final String PREFS_NAME = "com.lorradex.acc.AudioActivity"; //$NON-NLS-1$
  /**
   * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog each time
   * showDialog runs.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
   * kept apart from the permission request codes 1 to 3 so onActivityResult can recognise the
   * return.
   */
  private static final int SET_RINGTONE_WRITE_SETTINGS_REQUEST = 50;
  /**
   * These three values serve as storage permission request codes, as context menu group ids for
   * the three sound actions, and as the request type passed to setSoundWithPermission, so
   * onContextItemSelected and onRequestPermissionsResult switch on them directly.
   */
  private static final int REQUEST_PERMISSION_TYPE_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_TYPE_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_TYPE_ALARM = 3;

  private static boolean loggingEnabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Initial tint for the active controls and text; applyThemeColors can replace it from the
   * toolbar color or theme, and derives inactiveColor below from it there.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true only between onServiceConnected and a disconnect or onStop. bindRequested
   * is set as soon as bindService is called, so onStart does not bind twice while the connection
   * is pending and onStop still unbinds a binding that has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Request type and track index of a ringtone, notification or alarm request waiting on the
   * write-settings screen or the storage permission; -1 in both means nothing is pending.
   * Declining or cancelling a prompt, and each permission result, resets them.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  // Disable context menu items by setting these to false.
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * When false onCreateOptionsMenu removes the share item; when true the item is pinned to the
   * toolbar with its icon.
   */
  private boolean shareMenuVisible = true;

  /**
   * Phase of the elapsed-time blink: each timeBlinker run shows the view when this is true, hides
   * it when false, then flips it.
   */
  private boolean timeBlinkOn = false;
  private AudioServiceReceiver playerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Created on the thread that constructs the activity, so work posted here, such as showing track
   * info or removing the please-wait dialog, runs on the UI thread after the current call returns.
   */
  private final Handler mainHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
   * playerConnection or refreshPlaylistView, whichever sees both service and playlist first, and
   * reset to -1 there.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Builds the share text for one track: the title followed by whichever of artist, album and year
   * are set, comma-separated in parentheses. For example, title Song with artist Ann and year 1999
   * gives Song (Ann, 1999), and title Song with only album Live gives Song (Live). An untitled
   * track uses its uri instead, and a null item or one with neither title nor uri gives an empty
   * string. The result always passes through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = ""; //$NON-NLS-1$
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          nowPlayingText = title + " ("; //$NON-NLS-1$
          if (haveArtist) {
            nowPlayingText += artist;
            if (haveAlbum) {
              nowPlayingText += ", " + album; //$NON-NLS-1$
            }
            if (haveYear) {
              nowPlayingText += ", " + year; //$NON-NLS-1$
            }
          } else if (haveAlbum) {
            nowPlayingText += album;
            if (haveYear) {
              nowPlayingText += ", " + year; //$NON-NLS-1$
            }
          } else { // haveYear
            nowPlayingText += year;
          }
          nowPlayingText += ")"; //$NON-NLS-1$
        } else { // No artist, album or year
          nowPlayingText = title;
        }
        // The uri is appended only in the titled branch, since the untitled branch already uses it
        // as the whole text; Song (Ann) becomes Song (Ann), a space, then the uri.
        if (item.shouldShareUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " "; //$NON-NLS-1$
          }
          nowPlayingText += item.uri;
        }
      } else { // No title
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * The first argument is a request type (REQUEST_PERMISSION_TYPE_*, 1 to 3) and the second is a
   * track index. They are stored in pendingRequestCode and pendingTrackIndex respectively, so that
   * the permission callbacks can resume the request later. Request types 1, 2 and 3 become sound
   * types 1, 2 and 4.
   */
  private void setSoundWithPermission(int requestType, int trackIndex) {
    this.pendingRequestCode = requestType;
    this.pendingTrackIndex = trackIndex;
    // Only the storage permission is checked here; every caller reaches this method only after
    // canWriteSettings returned true.
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and Cancel share this listener, so the pressed button is told apart by which.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // This uses pendingRequestCode rather than requestType, so the request code still
                  // matches the request type when the dialog is answered after a restore.
                  ActivityCompat.requestPermissions(Audio480793.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;

                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining clears the pending values so nothing stays queued for a later
                  // callback.
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestType);
      }
    } else {
      // Permission has already been granted
      switch (requestType) {
      case REQUEST_PERMISSION_TYPE_RINGTONE:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_PERMISSION_TYPE_NOTIFICATION:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_PERMISSION_TYPE_ALARM:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      // The request finished synchronously here, so the pending values are cleared at once; a type
      // outside 1 to 3 starts nothing but is cleared the same way.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing an age limit in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist. onCreate passes one day,
   * or 0 while a track info dialog is being restored; onRestart passes one day.
   */
  private void reloadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent(
      "com.lorradex.acc.Audio480793.PlaylistManager.action.LOAD", null, this, Audio480793_PlaylistManager.class); //$NON-NLS-1$
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", "Audio480793_playlist.json"); //$NON-NLS-1$
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * True for any non-null url that differs from lastBadStreamUrl, so with no bad url recorded
   * every live stream gets a fresh lookup; a null url gives false, which in onPrepareDialog routes
   * to the stored info.
   */
  private boolean isNewStreamUrl(String url) {
    return url != null && !url.equals(lastBadStreamUrl);
  }

  /**
   * Copies a lookup result into the track info fields read by prepareTrackInfoDialog. With a
   * result, the title gains the stream's current song as its own paragraph, so item title Radio
   * and song Tune become Radio, a blank line, then Tune, and the stream statistics form a
   * five-line block. Without one only the item title and description remain. Artist, album and
   * year are blanked either way, so those dialog sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, ItemResult result) {
    String shoutcast;
    // ItemResult.empty() is compared by identity. It marks "show earlier data" and produces the
    // same output as null.
    if (result != null && result != ItemResult.empty()) {
      String nl = System.getProperty("line.separator");
      // An empty song title leaves the item title alone instead of appending blank lines.
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + nl + nl + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // A status of 0 reads as offline and any other value as online; the following lines hold
      // current and unique listeners, peak listeners, maximum listeners and bitrate, in that
      // order.
      shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
        : R.string.metadata_status_offline)
        + nl
        + getString(R.string.metadata_current_listeners,
        result.currentListeners, result.uniqueListeners)
        + nl
        + getString(R.string.metadata_peak_listeners,
        result.peakListeners)
        + nl
        + getString(R.string.metadata_max_listeners,
        result.maxListeners)
        + nl
        + getString(R.string.metadata_bitrate,
        result.bitrate);
    } else { // result == null || result == ItemResult.empty()
      trackInfoTitle = item.title;
      shoutcast = ""; //$NON-NLS-1$
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = ""; //$NON-NLS-1$
    trackInfoAlbum = ""; //$NON-NLS-1$
    trackInfoYear = ""; //$NON-NLS-1$
    trackInfoDescription = item.description;
  }

  /**
   * Called when a lookup finishes with data or with nothing. It clears metadataTask and
   * pendingTrackInfoItem right away, and posts the dialog switch so it runs on the UI thread after
   * the caller returns.
   */
  void showTrackInfo(final AudioItem item, final ItemResult result) {
    // Task is done
    clearTrackInfoRequest();
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // The please-wait dialog is removed rather than dismissed, so the next request builds a
          // new one through onCreateDialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          // showingTrackInfo must be true before showDialog, because onPrepareDialog fills the
          // views through prepareTrackInfoDialog only when it is set.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewStreamUrl(item.uri);
        }
      });
    }
  }

  /**
   * Sets the shuffle button for a mode: SEQUENTIAL gets the shuffle icon in inactiveColor, SHUFFLE
   * keeps the current drawable in activeColor. Nothing happens when the button is missing from the
   * layout.
   */
  private void updateShuffleIndicator(PlaylistMode mode) {
    final ImageButton shuffleIcon = (ImageButton) this
      .findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(this.getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleIcon.setImageDrawable(this.getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode everywhere it lives: the activity playlist, the service's playlist, the
   * indicator and the stored preference, then shows the toast if one is given. Switching to
   * SHUFFLE calls shuffle on the activity playlist; the service playlist is shuffled too unless
   * hasSameOrder reports it already has the activity playlist's order, and always when the
   * activity has no playlist.
   */
  private void setPlaylistMode(PlaylistMode mode, String toast) {
    // Playlist untouched if null
    if (this.playlist != null) {
      this.playlist.playlistMode = mode;
      if (mode == PlaylistMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = mode;
      if (mode == PlaylistMode.SHUFFLE) {
        if (this.playlist != null) {
          if (!servicePlaylist.hasSameOrder(this.playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = this.getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name so getShuffleMode can read it back with valueOf; commit writes the
        // file before returning.
        editor.putString(KEY_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }

    // Options menu callers pass null and get no toast; the toolbar buttons pass a message.
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Sets the repeat button for a mode: OFF shows the repeat icon in inactiveColor, ONE_TRACK the
   * repeat-one icon in activeColor, ALL_TRACKS the repeat icon in activeColor.
   */
  private void updateRepeatIndicator(RepeatMode repeat) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      int color;
      switch (repeat) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service, the activity playlist, the indicator and the stored
   * preference, in that order, then shows the optional toast. Each target is skipped when absent,
   * so the preference is updated even with no service or playlist.
   */
  private void setRepeatMode(RepeatMode mode, String toast) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Shows a two-button prompt. The same click listener serves OK and Cancel and must switch on the
   * button, while back or an outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).
      setMessage(message).
      setPositiveButton(android.R.string.ok, listener).
      setNegativeButton(android.R.string.cancel, listener).
      setOnCancelListener(cancelListener).
      create().
      show();
  }

  // Show play and pause buttons during respective playback states only
  private void updatePlayPauseButtons(boolean playing) {
    // A playing service shows the pause button only when it is playing this screen's playlist;
    // playback of another playlist leaves the play button visible.
    boolean actuallyPlaying = playing && isPlayingThisPlaylist();

    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (actuallyPlaying) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (actuallyPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * WRITE_SETTINGS can't be granted through requestPermissions, so after the explanation this
   * opens the system screen for this package with startActivityForResult. onActivityResult then
   * checks canWriteSettings and resumes with setSoundWithPermission, which still has to pass the
   * storage permission.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    this.pendingRequestCode = requestType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package scheme makes the settings screen open on this application's own entry.
              intent.setData(Uri.parse("package:com.lorradex.acc"));
              startActivityForResult(intent,
                SET_RINGTONE_WRITE_SETTINGS_REQUEST);
              break;

            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * One Toast is reused, so a quick second message replaces the text of the first instead of
   * queuing behind it.
   */
  private Toast toast = null;

  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(toastText);
        this.toast.show();
      }
    }
  }

  private void setCurrentTimeText(String timeString) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this
        .findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeString);
    }
  }

  private void setTotalTimeText(String timeString) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }

    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeString);
    }
  }

  /**
   * statusText mirrors the shown title; AudioServiceReceiver and updatePlaybackUi compare it with
   * the no_track text, and it is saved so a recreated screen shows the same line.
   */
  private void setTrackTitle(String title) {
    // Save last title so we don't have to do it the hard way later
    statusText = title;

    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this
        .findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {

      this.trackTitleView.setText(title);
    }
  }

  /**
   * Tints the player controls. A color of -1 means none was supplied, so the primary text color of
   * the toolbar theme is used; otherwise the given color becomes activeColor. inactiveColor is the
   * theme's secondary text color derived from activeColor. Play, pause, previous, next and the
   * time and title texts get activeColor; shuffle and repeat get inactiveColor until their
   * indicator updates.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getAttributeResourceId(this,
        R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
        activeColor = color;
      }
    } else {
      activeColor = color;
    }
    // Starting inactiveColor from activeColor keeps it defined when the toolbar theme attribute is
    // missing.
    inactiveColor = activeColor;
    int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
    }
    ImageView imageView = (ImageView) this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) this.findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView) this.findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) this.findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) this.findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks a ringtone-style request and hands it to SetRingtoneService, whose results come back as
   * RINGTONE_SET or ERROR broadcasts. The checks run in order and each stops with a toast:
   * external storage mounted, a playlist present, a valid index with an item, not a live stream,
   * and, for TYPE_RINGTONE only, a device with phone service.
   */
  private void startSetRingtone(int trackIndex, int soundType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(
        this,
        this.getString(R.string.unable_to_set_no_external_storage,
          this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (this.playlist != null) {
      // An out-of-range index leaves item null and falls to the could-not-get-item toast below.
      if (this.playlist.isValidIndex(trackIndex)) {
        item = this.playlist.getItem(trackIndex);
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (item == null) {
      Toast.makeText(this,
        R.string.error_could_not_get_selected_item,
        Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLive()) {
      Toast.makeText(
        this,
        this.getString(R.string.unable_to_set_live_stream,
          this.getSoundTypeLabel(soundType)),
        Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasPhoneService()
      && soundType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this,
        R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG).show();
      return;
    }
    // The service receives the item itself, the playlist's audio folder and the RingtoneManager
    // type.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.lorradex.acc.SetRingtoneService.AUDIO_FOLDER",
      this.playlist.audioFolder);
    intent.putExtra("com.lorradex.acc.SetRingtoneService.RINGTONE_TYPE",
      soundType);
    this.startService(intent);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.lorradex.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.lorradex.acc.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors AudioService broadcasts onto the controls. It is registered in onStart and
   * unregistered in onStop, so broadcasts while stopped are not seen, and the updatePlaybackUi
   * call at the end of onStart catches up.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Broadcasts while the service plays another playlist are ignored entirely, so they never
      // touch this screen's title, seek bar or rows.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.lorradex.acc.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent
          .getStringExtra("com.lorradex.acc.extra.STATE");
        intent.getIntExtra(
          "com.lorradex.acc.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlaybackState constant; valueOf throws for a
        // missing or unknown name.
        switch (PlaybackState.valueOf(stateString)) {
          // Preparing resets the time to 0:00 and already shows the pause button, since playback
          // is on its way.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");  //$NON-NLS-1$
            break;

          // The seek bar is looked up again here in case onStop cleared it.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00"); //$NON-NLS-1$
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // The title is blanked unless it already reads no_track, so the no_track text survives
            // a stop.
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(""); //$NON-NLS-1$
            }
            break;

          // updatePlaybackUi refreshes duration, position and title and restarts the one-second
          // progressUpdater.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;

          case Paused:
            // Pause blinks the elapsed time view through timeBlinker. Every other state calls
            // stopTimeBlink, which makes the view visible again.
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;

          default:
            break;
        }
        // Rows show per-track playback state, so every state change redraws the list.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lorradex.acc.broadcast.POSITION_CHANGED"
        .equals(action)) {
        // Seek bar and elapsed text follow the SEEK_POSITION extra, which defaults to 0.
        if (seekBar != null) {
          int position = intent.getIntExtra(
            "com.lorradex.acc.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter
            .format(position));
        }
      } else if ("com.lorradex.acc.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action)) {
        String nowPlayingText = intent
          .getStringExtra("com.lorradex.acc.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked while the service is stopped,
        // unless the title already reads no_track, matching what the Stopped case shows.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = ""; //$NON-NLS-1$
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.lorradex.acc.broadcast.TRACK_CHANGED"
        .equals(action)) {
        // Don't do anything
      } else if ("com.lorradex.acc.broadcast.ERROR".equals(action)) {
        // A missing message leaves the title unchanged.
        String error = intent
          .getStringExtra("com.lorradex.acc.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Takes results from the playlist manager service. LOADED and EXPANDED adopt the manager's
   * static current playlist, reapply the stored shuffle and repeat modes, pass it to the service
   * and redraw; NOT_LOADED starts an expansion instead; EXPANDED and the ERROR_EXPANDING status
   * stop the refresh spin.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      PlaylistStatus status = null;
      boolean isPlaying = false;

      if ("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it tells whether the service was on the old
        // playlist or had none; in that case the new playlist is also handed over below.
        isPlaying = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist));
        RepeatMode repeatMode = getRepeatMode();
        PlaylistMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio480793_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The modes stored in preferences win over whatever the loaded playlist carried.
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // A please-wait dialog restored before the playlist existed was held back in
          // onPrepareDialog; showing it again now restarts that lookup.
          if (pendingTrackInfoItem != null && metadataTask == null) {
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Only the LOADED path saves here; the expand request already carries
          // SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          // If we are paused, blink the elapsed time
          if (audioService != null
            && isPlayingThisPlaylist()) {
            if (audioService.getState() == PlaybackState.Paused) {
              if (timeBlinker != null) {
                timeBlinker.start();
              }
            }
          }
        }
      } else if ("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // Nothing usable was loaded, so the list is rebuilt from resources by expansion.
        expandPlaylist();
      } else if ("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        isPlaying = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist));
        RepeatMode repeatMode = getRepeatMode();
        PlaylistMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio480793_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (pendingTrackInfoItem != null && metadataTask == null) {
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spin stops even when the manager returned no playlist.
        stopRefreshSpin();
      } else if ("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
        // We don't care about this broadcast
      } else if ("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusValue = intent
          .getStringExtra("com.lorradex.acc.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          // STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
          status = PlaylistStatus.valueOf(statusValue);

          switch (status) {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  // Hands the given playlist to the service, keeping the current track if the
  // service already plays a matching playlist
  private void syncServicePlaylist(Playlist target) {
    // Without a service or target nothing happens. With no service playlist, target is handed over
    // as is. When the service holds the same instance as this.playlist, only the playback state is
    // copied first. A different instance that does not match target makes the method return and
    // the service keeps its own playlist; a matching one first passes its current track and state
    // to target, so playback continues on the same track.
    if (audioService != null && target != null) {
      final Playlist current = audioService.getPlaylist();

      if (current != null) {
        if (!current.isSameInstance(this.playlist)) {
          if (!current.matches(target)) {
            return;
          }
          // Matches means both playlists contain the same track files,
          // but not necessarily in the same order
          int currentTrackIndex = current.getCurrentIndex();
          // The service's own index is reused unchanged when it still points at the service's
          // current item. Otherwise the current item is searched in target, by item and then by
          // uri; with the service on track c of a, b, c and target ordered c, a, b, the search
          // gives index 0.
          if (currentTrackIndex == -1
            || !AudioItem.areSame(current.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              currentTrackIndex = target.indexOf(nowPlaying);
              if (currentTrackIndex == -1) {
                // Try the url
                currentTrackIndex = target.indexOfUri(nowPlaying.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // An index of -1, from no current item or no match, leaves target's selection untouched.
          if (target.isValidIndex(currentTrackIndex)) {
            target.setCurrentIndex(currentTrackIndex);
          }
        }
        // Target takes the service's playback state so the rows show it right away.
        target.playerState = audioService.getState();
      }
      audioService.setPlaylist(target);
      audioService.startPosition = 0;
    }
  }

  /**
   * On binding, the service's playlist is adopted when it matches ours, so the selection and order
   * follow what is already playing. When the service has no tracks, ours is handed over instead.
   * In both cases auto play is switched off, and only an explicit AutoPlayTrack extra or
   * autoPlayPending starts playback.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; get() yields the instance the rest of the
      // activity calls directly.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Update the UI to reflect current state of service
      updatePlaybackUi();

      // If we are paused, blink the elapsed time
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == PlaybackState.Paused) {
          if (timeBlinker != null) {
            timeBlinker.start();
          }
        }
      }

      // Set the playlist and playlist mode
      if (playlist != null && audioService != null) {
        Playlist current = audioService.getPlaylist();
        // An empty service gets this playlist, with resume turned off so binding alone never
        // starts playback.
        if (current == null || current.size() == 0) {
          // Playlist is empty, set ours into the service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          // Don't play automatically
          audioService.setResumePlayback(false);
        } else {
          // Playlist is not empty, set it into ours if playlists match
          if (playlist.matches(current)) {
            // A matching non-empty service playlist replaces ours, so the selection and order
            // shown follow what is playing, and the adapter is pointed at the same instance. A
            // non-matching one leaves both untouched.
            playlist = current;
            audioService.startPosition = 0;
            // Don't play automatically
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView
              .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(current);
            }
          }
        }
        // An explicit AutoPlayTrack index wins over autoPlayPending; both are cleared so
        // refreshPlaylistView does not start playback a second time.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // Auto play from the beginning
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are redrawn from the stored modes once the service is known.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Binds the cache service. On connect it sets the cache file name and merges in this screen's
   * own cache file; onServiceDisconnected drops the connection flag and cacheServiceHandle.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference
        .get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat"); //$NON-NLS-1$
      audioCacheService.loadAndMerge("Audio480793_cache.dat"); //$NON-NLS-1$
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheServiceHandle = null;
    }
  };

  /**
   * Each run flips the visibility of the elapsed time view. BlinkController decides how often it
   * runs. stopTimeBlink leaves the view visible.
   */
  private BlinkController timeBlinker = new BlinkController(
    new Runnable() {
      @Override
      public void run() {
        // Before currentTimeView has been looked up a run does nothing and the phase does not
        // flip.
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
   * Reads the service position once and, while the service is playing, reschedules itself on the
   * seek bar after 1000 ms, giving a one-second refresh. It stops rescheduling when playback
   * stops, when there is no service reference, or when onStop has nulled seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position yet; the text then shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");  //$NON-NLS-1$
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * A tapped row plays its track through playTrack.
   */
  @Override
  public final void onRowClick(int position) {
    if (position < 0) {
      return; // Not an item
    }

    playTrack(position);

    getEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Builds a track's context menu. Every entry uses the track index as its item id and the action
   * as its group id: 6 track info, 1 to 3 the sound types, 4 share, and the cache actions from
   * resources. An invalid index adds nothing.
   */
  @Override
  public final void onRowContextMenu(ContextMenu menu, int trackIndex) {
    if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
      AudioItem item = this.playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices with phone service, matching the check in
      // startSetRingtone.
      if (ringtoneMenuEnabled) {
        if (this.hasPhoneService()) {
          menu.add(REQUEST_PERMISSION_TYPE_RINGTONE, trackIndex, 0,
            R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationMenuEnabled) {
        menu.add(REQUEST_PERMISSION_TYPE_NOTIFICATION, trackIndex, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(REQUEST_PERMISSION_TYPE_ALARM, trackIndex, 0,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
      // The offline cache actions, for a track that can be cached
      if (item != null && item.isDownloadable()) {
        // Labels and group ids come from two resource arrays paired by position, so the group
        // array needs at least as many entries as the label array; onContextItemSelected handles
        // groups 11 to 19.
        String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
        int[] cacheGroups = getResources().getIntArray(R.array.audio_context_menu_cache_groups);
        for (int i = 0; i < cacheActions.length; i++) {
          menu.add(cacheGroups[i], trackIndex, 0, cacheActions[i]);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio480793_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared ParentChecker with the material style name.
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Return from the write-settings screen. If writing is now allowed and a request is pending, it
   * resumes at the storage permission step; if not, the pending request is dropped. Every result,
   * this one included, also goes to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SET_RINGTONE_WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play, pause and stop need a connected service; previous and next
   * go to the service only while it plays this playlist, and otherwise just move the local
   * selection and redraw the rows.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent startIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        // Playback starts at the playlist's current index, or 0 without a playlist.
        startIntent.putExtra("com.lorradex.acc.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        startIntent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
        this.startService(startIntent);

        getEventName();
        this.getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent startIntent = new Intent(
          audioService.getPauseAction(), null, this,
          audioService.getClass());
        this.startService(startIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent startIntent = new Intent(
          audioService.getStopAction(), null, this,
          audioService.getClass());
        this.startService(startIntent);
      }
    } else if (viewId == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent startIntent = new Intent(
          audioService.getPreviousAction(), null, this,
          audioService.getClass());
        this.startService(startIntent);
      } else {
        if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = playlistView
            .getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent startIntent = new Intent(
          audioService.getNextAction(), null, this,
          audioService.getClass());
        this.startService(startIntent);
      } else {
        if (this.playlist != null) {
          this.playlist
            .advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView
            .getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL counts as on, so each click leads to one of the two modes.
      PlaylistMode shuffleMode = getShuffleMode();
      if (shuffleMode == PlaylistMode.SEQUENTIAL) {
        setPlaylistMode(PlaylistMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      } else { // SHUFFLE
        setPlaylistMode(PlaylistMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      RepeatMode repeat = getRepeatMode();
      switch (repeat) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Handles the track context menu: the item id is the track index set in onRowContextMenu and the
   * group id selects the action. An id of -1 and unknown groups go to the superclass; every other
   * path returns true, even when its guards leave it doing nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    boolean handled = false;
    Intent actionIntent = null;
    // The sound entries need WRITE_SETTINGS first, through the settings screen, and the storage
    // permission second, through setSoundWithPermission.
    switch (item.getGroupId()) {
      case REQUEST_PERMISSION_TYPE_RINGTONE:
        if (ringtoneMenuEnabled) {
          // context menu id is the track index.
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_PERMISSION_TYPE_RINGTONE, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_TYPE_RINGTONE, itemId);
          }
          // True is returned at once; the request goes on in the dialog, permission and
          // activity-result callbacks.
          return true;
        }
        break;

      case REQUEST_PERMISSION_TYPE_NOTIFICATION:
        if (notificationMenuEnabled) {
          // context menu id is the track index.
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_PERMISSION_TYPE_NOTIFICATION, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_TYPE_NOTIFICATION, itemId);
          }
          return true;
        }
        break;

      case REQUEST_PERMISSION_TYPE_ALARM:
        if (alarmMenuEnabled) {
          // context menu id is the track index.
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_PERMISSION_TYPE_ALARM, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_TYPE_ALARM, itemId);
          }
          return true;
        }
        break;

      case 4:
        if (shareMenuEnabled) {
          // context menu id is the track index.
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
              String listeningTo = buildNowPlayingText(audioItem);
              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to,
                  Labels.getLabel(this,
                    appNameResId));
              }
              actionIntent = new Intent(
                android.content.Intent.ACTION_SEND);
              actionIntent.setType("text/plain"); //$NON-NLS-1$
              actionIntent.putExtra(Intent.EXTRA_TEXT,
                listeningTo);
            } else {
              Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
          if (actionIntent != null) {
            startActivity(actionIntent);
          }
        }
        break;

      // Downloads the track to the cache and then plays it. The PLAY intent for AudioService
      // carries the track, playlist id, manager prefix and title, plus a PendingIntent that loads
      // the playlist file so the service has the playlist before playing. Each PendingIntent gets
      // a fresh request code from IdGenerator, because PendingIntents differing only in extras
      // would otherwise be reused with flags 0 and keep their old extras.
      case 11:
        if (this.playlist != null) {
          // context menu id is the track index.
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            int id = IdGenerator.next();

            Playlist playlist = this.playlist;
            String title = audioItem.title;

            Intent audioIntent = new Intent(
              "com.lorradex.acc.audio.action.PLAY", null,
              this, AudioService.class);
            audioIntent.putExtra(
              "com.lorradex.acc.extra.TRACK_INDEX",
              itemId);
            audioIntent.putExtra(
              "com.lorradex.acc.extra.PLAYER_TYPE", 0);

            // Set playlist details
            if (playlist != null) {
              audioIntent
                .putExtra(
                  "com.lorradex.acc.extra.PLAYLIST_ID",
                  playlist.id);
            }
            audioIntent
              .putExtra(
                "com.lorradex.acc.extra.PLAYLIST_MANAGER_PREFIX",
                Audio480793_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              audioIntent
                .putExtra(
                  "com.lorradex.acc.extra.TITLE",
                  title);
            }

            // Lets the service load the playlist before playing
            Intent load = Audio480793_PlaylistManager
              .createLoadIntent(this,
                "Audio480793_playlist.json");
            audioIntent
              .putExtra(
                "com.lorradex.acc.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                  this,
                  IdGenerator.next(),
                  load, 0));

            PendingIntent pendingIntent = PendingIntent
              .getService(this, id,
                audioIntent, 0);
            if (pendingIntent != null) {
              // A bound cache service takes the request directly; without one, a DOWNLOAD intent
              // with AUTOPLAY and the same PendingIntent starts the service instead.
              if (audioCacheService != null) {
                audioCacheService.startDownload(
                  audioItem.uri, false, true,
                  pendingIntent);
              } else {
                Intent intent = new Intent(
                  "com.lorradex.acc.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra(
                  "com.lorradex.acc.extra.FROM_URI",
                  audioItem.uri);
                intent.putExtra(
                  "com.lorradex.acc.extra.AUTOPLAY",
                  true);
                intent.putExtra(
                  "com.lorradex.acc.extra.AUTOPLAY_INTENT",
                  pendingIntent);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(
                this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Same download as group 11, without playing afterwards.
      case 12:
        if (this.playlist != null) {
          // context menu id is the track index.
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              Intent intent = new Intent(
                "com.lorradex.acc.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(),
                AudioCacheService.class);
              intent.putExtra(
                "com.lorradex.acc.extra.FROM_URI",
                audioItem.uri);
              intent.putExtra(
                "com.lorradex.acc.extra.AUTOPLAY",
                false);
              this.startService(intent);
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        if (this.playlist != null && audioCacheService != null) {
          // context menu id is the track index.
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause, stop and rewind act only on the track the service is currently playing from this
      // playlist; for any other row pause and stop do nothing.
      case 16:
        if (audioService != null && this.playlist != null) {
          boolean isPlaying = this.playlist.matches(audioService.getPlaylist());
          if (isPlaying && this.playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false); // do not play automatically
            actionIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
            this.startService(actionIntent);
          }
        }
        break;

      case 17:
        if (audioService != null && this.playlist != null) {
          boolean isPlaying = this.playlist.matches(audioService.getPlaylist());
          if (isPlaying && this.playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false); // do not play automatically
            actionIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
            this.startService(actionIntent);
          }
        }
        break;

      // Rewinds a track to 0: the current track is sought to 0 in the service and its cached
      // progress set to 0, while any other track only has its cached progress reset, which needs
      // the cache service. Rows redraw when either happened.
      case 18:
        if (audioService != null && this.playlist != null) {
          boolean isPlaying = this.playlist.matches(audioService.getPlaylist());
          if (isPlaying && this.playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(
                playlist.getUrl(itemId),
                0);
            }

            handled = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(
              this.playlist.getUrl(itemId),
              0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = playlistView
              .getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        if (this.playlist != null) {
          // context menu id is the track index.
          AudioItem audioItem = this.playlist.getItem(itemId);

          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(audioItem.uri);
            } else {
              Intent intent = new Intent(
                "com.lorradex.acc.AudioCache.action.DELETE",
                null, getApplicationContext(),
                AudioCacheService.class);
              intent.putExtra(
                "com.lorradex.acc.extra.FROM_URI",
                audioItem.uri);
              this.startService(intent);
            }
          }
        }
        break;

      // The item becomes pending and the please-wait dialog opens; onPrepareDialog chooses and
      // starts the lookup.
      case 6:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.type.isLive();
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Builds the screen in a fixed order: controls and list views first, then restored fields, then
   * the playlist, and theme colors last so they reach the inflated controls.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Audio480793_activity_title);
    // The controls stub is replaced by the music_controls layout; NO_ID keeps whatever id that
    // layout's root carries, which onToolbarSwatchReady looks up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Set up the RecyclerView
    playlistView = (RecyclerView) this.findViewById(R.id.recycler);
    // The list's own size does not depend on its contents, so adapter changes need no full
    // relayout.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = Labels.getDefaultLabel(this);
    }

    // Initialize some activity fields
    boolean showingPleaseWait = false;
    // A restored instance brings back the track info texts, dialog flags, title and refresh flags;
    // a saved pending item also means the please-wait dialog is coming back.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      showingPleaseWait = pendingTrackInfoItem != null;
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
      refreshAnimating = savedInstanceState
        .getBoolean("StartProgressWhenActionReady");
      needsRefreshAction = savedInstanceState
        .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
        .getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // -1 when the launching intent has no AutoPlayTrack extra.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Update playlist
    autoPlayPending = false;
    // If the manager is idle, this chooses between asking it to load the saved expandable playlist
    // and building a fixed one from resources now. If it is busy, its result will arrive as a
    // broadcast once onStart registers the receiver, so only the refresh flags and the spin are
    // restored.
    if (!Audio480793_PlaylistManager.isLoadingOrExpanding(this)) {
      // Determine if we are to expand the playlist or load the existing
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio480793_track_types,
        R.array.Audio480793_track_files);

      if (playlistExpandable) {
        // Show the refresh button
        needsRefreshAction = true;
        long maxAge = 86400000L; // 1 day in millisecs
        // While a track info dialog or its please-wait dialog is being restored, the manager gets
        // an age limit of 0 instead of one day.
        if (showingTrackInfo || showingPleaseWait) {
          maxAge = 0;
        }
        // Load it and expand it if we need to
        reloadPlaylist(maxAge);
      } else {
        // Non-expandable playlists are built synchronously from the four resource arrays with the
        // stored modes and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio480793/playlist_911797_739462_480793"; //$NON-NLS-1$
        Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
          R.array.Audio480793_track_files,
          R.array.Audio480793_track_titles,
          R.array.Audio480793_track_descriptions,
          R.array.Audio480793_track_types);
        loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedBuilder.playlistMode = getShuffleMode();
        loadedBuilder.repeatMode = getRepeatMode();
        loadedBuilder.ownerClassName = this.getClass().getName();
        playlist = loadedBuilder.build(); // Set current playlist
        refreshPlaylistView();
      }
    } else {
      // A fresh start derives the refresh flags from resources; a restored instance keeps the
      // saved ones.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio480793_track_types, R.array.Audio480793_track_files);
        needsRefreshAction = playlistExpandable;
      }
      if (Audio480793_PlaylistManager.isExpanding(this)) {
        startRefreshSpin();
      }
    }

    // Set control to adjust media volume
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad goes into its layout here, and onDelayedAdLoad repeats the call.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors for theme colors; onToolbarSwatchReady later reapplies with the
    // toolbar's hint color.
    this.applyThemeColors(-1);

  }

  /**
   * Creates each managed dialog once; it is reused until removeDialog. The track info view is kept
   * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    LayoutInflater inflater;
    switch (id) {
      case DIALOG_TRACK_INFO:
        inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(Audio480793.this).setTitle(R.string.audio_context_menu_track_info).
          setView(this.trackInfoView).
          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          }).
          setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).
          create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(Audio480793.this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the please-wait dialog cancels a running lookup, clears the request and
            // removes the dialog so the next request builds a new one; without a task there is
            // nothing to undo.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Share is kept and pinned to the toolbar when shareMenuVisible; refresh is kept only when
   * needsRefreshAction. refreshMenuItem is captured here, so startRefreshSpin can animate only
   * after the menu exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareMenuVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.needsRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // menu items are recreated after orientation change, so restart the
      // loading animation on the new item
      if (this.refreshAnimating) {
        startRefreshSpin();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup so its callback can't open a dialog on a destroyed activity, and
   * drops the service reference.
   */
  @Override
  protected void onDestroy() {

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;

    super.onDestroy();
  }

  /**
   * Handles the options menu. Refresh saves the list state and starts an expansion. The shuffle
   * items leave handled false, so the superclass also sees them. Unhandled items go to the
   * superclass and its answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent sendIntent;
    boolean handled = false;
    int optionId = item.getItemId();

    if (optionId == R.id.refresh) {
      // The list position and current track are saved before the expansion replaces the playlist.
      savePlaybackState();
      this.expandPlaylist();

      getEventName();
      this.getActivityTitleForAnalytics();

      handled = true;
    } else if (optionId == R.id.shuffle_mode_on) {
      setPlaylistMode(PlaylistMode.SHUFFLE, null);
      handled = false;
    } else if (optionId == R.id.shuffle_mode_off) {
      setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      handled = false;
    } else if (optionId == R.id.repeat_mode_off) {
      if (playlist != null) {
        RepeatMode repeat = RepeatMode.OFF;
        this.setRepeatMode(repeat, null);
        handled = true;
      }
    } else if (optionId == R.id.repeat_mode_single) {
      if (playlist != null) {
        RepeatMode repeat = RepeatMode.ONE_TRACK;
        this.setRepeatMode(repeat, null);
        handled = true;
      }
    } else if (optionId == R.id.repeat_mode_all) {
      if (playlist != null) {
        RepeatMode repeat = RepeatMode.ALL_TRACKS;
        this.setRepeatMode(repeat, null);
        handled = true;
      }
    } else if (optionId == R.id.goto_current_track) {
      // This entry only ever shows the no-current-track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (optionId == R.id.stop) {
      if (audioService != null) {
        Intent startIntent = new Intent(
          audioService.getStopAction(), null, this,
          audioService.getClass());
        this.startService(startIntent);
      }
      handled = true;
    } else if (optionId == R.id.share) {
      // Share text comes from the service's now playing text when it has a track, plus the uri
      // when the item allows sharing it; otherwise from the local playlist's current item; and
      // when still empty, a line naming the app.
      String listeningTo = ""; //$NON-NLS-1$
      if (this.audioService != null && audioService.hasTrack()) {
        String playingTrackTitle = audioService.getNowPlayingText();
        if (playingTrackTitle != null && playingTrackTitle.length() > 0
          && !playingTrackTitle.equals(getString(R.string.no_track))) {
          listeningTo = getString(R.string.listening_to, playingTrackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.shouldShareUrl()) {
          if (listeningTo.length() > 0) {
            listeningTo += " "; //$NON-NLS-1$
          }
          listeningTo += currentItem.uri;
        }
      } else if (this.playlist != null) {
        if (this.playlist.getCurrentIndex() != -1) {
          listeningTo = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
      }
      if (listeningTo.length() == 0) {
        listeningTo = getString(R.string.listening_to, Labels.getLabel(this, appNameResId));
      }
      sendIntent = new Intent(android.content.Intent.ACTION_SEND);
      sendIntent.setType("text/plain"); //$NON-NLS-1$
      sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
      startActivity(sendIntent);
      handled = true;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else if (handled) {
      return true;
    }

    return false;
  }

  /**
   * Saves the list position, player state and current track whenever the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause() {

    super.onPause();

    this.savePlaybackState();
    this.retainingInstance = false;

  }

  /**
   * Fills the track-info dialog's views from the track-info fields, hiding the heading, divider
   * and text of any empty section.
   */
  void prepareTrackInfoDialog() {
    TextView textView;
    // Nothing is filled unless the dialog is flagged as showing and its view has been created.
    if (this.showingTrackInfo) {
      if (this.trackInfoView != null) {
        textView = (TextView) this.trackInfoView
          .findViewById(R.id.title_text);
        if (textView != null) {
          // An empty title shows the track_has_no_title text, so the title line is never blank.
          String trackTitle = trackInfoTitle != null
            && trackInfoTitle.length() > 0 ? trackInfoTitle
            : this.getString(R.string.track_has_no_title);
          textView.setText(trackTitle);
        }
        View artistHeading = this.trackInfoView
          .findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView
          .findViewById(R.id.artist_line);
        textView = (TextView) this.trackInfoView
          .findViewById(R.id.artist_text);
        // Each of the five sections follows the same rule: a non-empty value shows heading,
        // divider and text, while an empty or null one hides all three.
        if (trackInfoArtist != null
          && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView
          .findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView
          .findViewById(R.id.album_line);
        textView = (TextView) this.trackInfoView
          .findViewById(R.id.album_text);
        if (trackInfoAlbum != null
          && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView
          .findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView
          .findViewById(R.id.year_line);
        textView = (TextView) this.trackInfoView
          .findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView
          .findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView
          .findViewById(R.id.shoutcast_line);
        textView = (TextView) this.trackInfoView
          .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null
          && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView
          .findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView
          .findViewById(R.id.description_line);
        textView = (TextView) this.trackInfoView
          .findViewById(R.id.description_text);
        if (trackInfoDescription != null
          && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll offset is applied in a posted runnable so it runs after the new text has
            // been set and laid out; only the description section restores it.
            final ScrollView scrollView = (ScrollView) this
              .trackInfoView
              .findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0,
                    trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  /**
   * The lookup is over: a later cancel of the please-wait dialog no longer finds a task.
   */
  void clearTrackInfoRequest() {
    metadataTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * New track info opens scrolled to the top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * For the please-wait dialog, each showDialog starts the lookup that fits the pending item: a
   * live stream with a new url gets a stream metadata task, a live stream whose url equals
   * lastBadStreamUrl shows the stored info, an asset is read through AssetFileTask, and any other
   * track through RemoteTrackInfoTask. With no pending item the dialog is removed again.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        prepareTrackInfoDialog();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = this.pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLive()) {
            // Check url changes before showing dialog
            if (this.isNewStreamUrl(item.uri)) {
              this.pendingTrackInfoItem = item;
              // The callback receives the result and the toast object reports failure.
              TrackLoader streamTask = new TrackLoader(new Audio480793TrackLoaderCallback(this, item),
                new Audio480793UnableToGetInfoToast(this));
              metadataTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            } else {
              // Show the previous data
              mainHandler.post(new Audio480793ShowBasicTrackInfo(this, item));
            }
          } else { // not streaming
            // A dialog restored before the reloaded playlist has arrived waits for it; the
            // playlist receiver shows the dialog again.
            if (item.isAsset() && playlist == null) {
              // An asset needs playlist.audioFolder to build its path, so the lookup waits for the
              // playlist.
              break;
            }
            this.pendingTrackInfoItem = item;
            InfoCallback callback = new Audio480793TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetFileTask assetTask = new AssetFileTask(callback,
                new Audio480793UnableToGetInfoToast(this));
              metadataTask = assetTask;
              try {
                String fileName = item.uri;
                String folderPrefix = playlist.audioFolder;
                // The asset path is the playlist's audio folder plus the file name, so folder
                // music and uri a.mp3 give music/a.mp3; a null or empty folder uses the file name
                // alone.
                String path = folderPrefix != null && !"".equals(folderPrefix)
                  ? folderPrefix + "/" + fileName : fileName;
                // Read asset metadata
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                // openFd throws when the asset is missing or can't be opened as a file descriptor;
                // the request is cleared and the basic info from the item is shown instead.
                e.printStackTrace();
                metadataTask = null;
                pendingTrackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Audio480793ShowBasicTrackInfo(this, item));
                }
              }
            } else {
              // Read metadata for remote files
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback,
                new Audio480793UnableToGetInfoToast(this));
              metadataTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // Removal is posted rather than done in place, since this runs inside the dialog's own
          // preparation.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }

    }
  }

  /**
   * Checks the submenu entries matching the stored modes, so the radio groups show the current
   * state whenever the menu opens; any shuffle mode other than SEQUENTIAL checks the on entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    PlaylistMode shuffleMode;
    RepeatMode repeat;
    MenuItem item;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleModeMenu = item.getSubMenu();
      if (shuffleModeMenu != null) {
        shuffleMode = getShuffleMode();
        int selectedId = shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on;
        MenuItem shuffleModeItem = shuffleModeMenu.findItem(selectedId);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatModeMenu = item.getSubMenu();
      if (repeatModeMenu != null) {
        repeat = getRepeatMode();
        int selectedId = R.id.repeat_mode_off;
        switch (repeat) {
          case ONE_TRACK:
            selectedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        item = repeatModeMenu.findItem(selectedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // The request code is the request type from setSoundWithPermission, and pendingTrackIndex holds
    // the track index. An empty result array means the dialog was cancelled, so nothing starts.
    // The pending values are cleared in every case.
    switch (requestCode) {
      case REQUEST_PERMISSION_TYPE_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_PERMISSION_TYPE_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_PERMISSION_TYPE_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * After returning from the background, an expandable playlist is refreshed: an EXPANDED manager
   * status starts a new expansion, a SAVED one a load with a one-day age limit, and other statuses
   * do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio480793_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        reloadPlaylist(86400000L);
      }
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();

  }

  /**
   * Saves what onCreate reads back: the pending lookup item, track info texts and flags, refresh
   * flags and the title. The scroll offset is stored only while the dialog shows; otherwise
   * onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadStreamUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needsRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Connects on every start: reads the player type, binds AudioService once, binds the cache
   * service, registers the three local receivers and then draws the service's current state.
   * onStop releases each of these.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      // Marked before bindService so onStop can unbind a binding that has not connected yet.
      bindRequested = true;
      Intent startIntent = new Intent(
        "com.lorradex.acc.audio.action.START",
        null, this, AudioService.class);
      startIntent.putExtra("com.lorradex.acc.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent("com.lorradex.acc.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only while its field is null, which onStop restores, so none is
    // registered twice.
    if (playerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorradex.acc.broadcast.STATE_CHANGED");
      filter.addAction("com.lorradex.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorradex.acc.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorradex.acc.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorradex.acc.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playerReceiver = new AudioServiceReceiver();
      if (playerReceiver != null) {
        broadcastManager.registerReceiver(playerReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.lorradex.acc.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorradex.acc.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Show the user the service's current state
    updatePlaybackUi();

  }

  /**
   * Releases what onStart acquired. An expandable playlist is saved unless the manager is already
   * saving or expanding; then the cache sync task is cancelled, both services unbound, all three
   * receivers unregistered and cached views dropped.
   */
  @Override
  protected void onStop() {

    super.onStop();

    if (playlistExpandable) {
      if (!Audio480793_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (playerReceiver != null) {
      broadcastManager.unregisterReceiver(playerReceiver);
      playerReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Set field to null so it is refound next time.
    trackTitleView = null;
    // A null seekBar also stops progressUpdater from rescheduling itself.
    seekBar = null;
    stopRefreshSpin();

  }

  /**
   * Colors the music controls background with the toolbar color when one is supplied, -1 meaning
   * none, then recolors the controls from the hint color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int colorHint) {
    if (color != -1) {
      toolbarColor = color;
      // Music controls background matches the toolbar color
      LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarColor);
      }
    }

    this.applyThemeColors(colorHint);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Attaches the playlist to the list, creating the adapter on first use and swapping its playlist
   * afterwards, then scrolls to the first row saved by savePlaybackState. With a service, a
   * playlist and a pending auto play, the track starts only when the service is stopped, or paused
   * on a different playlist, so a matching paused playlist isn't restarted.
   */
  private void refreshPlaylistView() {
    if (this.playlistView == null) {
      return;
    }
    if (this.playlistView.getAdapter() == null) {
      this.playlistView.setAdapter(new PlaylistAdapter(this, this, this,
        this.playlist, R.layout.audio_list_row_audio480793));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Read from the activity's own preferences, where savePlaybackState wrote it; 0 when nothing
    // was saved.
    SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int firstIndex = preferences.getInt(KEY_LIST_INDEX, 0);
      if (this.layoutManager != null) {
        layoutManager.scrollToPosition(firstIndex);
      }
    }

    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrackIndex >= 0) {
        // Play the specified track
        boolean isLoadedPlaylistSame = this.playlist.matches(this.audioService.getPlaylist());
        boolean shouldReload = this.audioService.isStopped()
          || (this.audioService.isPaused() && !isLoadedPlaylistSame);
        if (shouldReload) {
          this.playTrack(this.autoPlayTrackIndex);
        }
        // The explicit index is used once, whether or not it played.
        this.autoPlayTrackIndex = -1;
      } else if (this.autoPlayPending) {
        // Autoplay from the beginning
        boolean isLoadedPlaylistSame = this.playlist.matches(this.audioService.getPlaylist());
        boolean shouldReload = this.audioService.isStopped()
          || (this.audioService.isPaused() && !isLoadedPlaylistSame);
        if (shouldReload) {
          this.playTrack(0);
        }
      } else {
        // No auto play is pending, so autoPlayPending is left as it is.
        return;
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Selects a track and asks the service to play it. The item is fetched through the adapter, and
   * without one nothing is sent, though the playlist selection has already moved; without a
   * service the selection is the only effect.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item == null) {
      return;
    }
    if (this.audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      // Don't play automatically
      audioService.setResumePlayback(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.lorradex.acc.extra.TRACK_INDEX", trackIndex);
      startService(startIntent);
      // The title view is looked up again on next use.
      trackTitleView = null;
      // When not bound yet, the same intent is used to bind, with bindRequested set so onStop
      // unbinds it; when bound, the controls are redrawn at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // The service is running, but we need to update information
        // in the player UI
        this.updatePlaybackUi();
      }
    }
  }

  /**
   * Builds the analytics event name from the activity type, giving audio_event.
   */
  private static String getEventName() {
    return ("Audio".toLowerCase() + "_event");
  }

  /**
   * Reconciles the cache records of every playlist track in the background. With a service it also
   * aligns each track's cache state with playback; without one it only checks downloaded files.
   * The activity field must point at the owning activity before execute; doInBackground returns
   * whether anything changed, and onPostExecute redraws the rows on the UI thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio480793 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean refresh = false;
      Playlist activityPlaylist = this.activity.playlist;
      if (activityPlaylist != null
        && this.activity.audioCacheService != null) {

        // With file checks off, reload && hasCacheFile is always false, so every record marked
        // downloaded is reset to not downloaded and every DOWNLOADED state is cleared to NONE.
        boolean reload = CachePreferences.isFileCheckEnabled();
        boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

        if (this.activity.audioService != null) {
          boolean isPlayingThisPlaylist = this.activity.playlist
            .matches(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is used as the current
          // item.
          AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService
            .getCurrentItem()
            : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String streamUrl = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);

            if (this.activity.audioCacheService
              .isTracked(streamUrl)) {
              // There is cache data for this item.
              CacheItem cacheItem = this.activity.audioCacheService
                .getCacheItem(streamUrl);
              // A downloaded record whose file is confirmed stays; otherwise it is marked not
              // downloaded. A record in state DOWNLOADED but not flagged downloaded is flagged
              // when its file exists and checks are on, and reset to NONE otherwise.
              if (cacheItem.downloaded) {
                if (!(reload && this.activity.hasCacheFile(cacheItem.filePath))) {
                  this.activity.audioCacheService
                    .setDownloaded(streamUrl, false);
                  refresh = true;
                }
              } else if (cacheItem.state == CacheState.DOWNLOADED) {
                if (reload && this.activity.hasCacheFile(cacheItem.filePath)) {
                  this.activity.audioCacheService
                    .setDownloaded(streamUrl, true);
                } else {
                  this.activity.audioCacheService
                    .setStatus(streamUrl, CacheState.NONE);
                }
                refresh = true;
              }
              CacheState state = cacheItem.state;
              // With auto download on, queued tracks that are downloadable and not live are
              // downloaded; a track left in PLAYING or STREAMING that is not the current item of
              // this playlist is set to STOPPED.
              if (autoQueue && state == CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLive()) {
                  this.activity.audioCacheService
                    .download(item.uri);
                }
              } else if ((state == CacheState.PLAYING
                || state == CacheState.STREAMING)
                && (!isPlayingThisPlaylist || !isCurrentItem)) {
                this.activity.audioCacheService
                  .setStatus(streamUrl, CacheState.STOPPED);
                refresh = true;
              }
            }

            // Check current item
            if (isPlayingThisPlaylist && isCurrentItem) {
              CacheState state;
              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other service state it is left as is.
              if (this.activity.audioService.isPlaying()) {
                state = this.activity.audioService
                  .isStreaming() ? CacheState.STREAMING
                  : CacheState.PLAYING;
              } else if (this.activity.audioService
                .isPaused()) {
                state = CacheState.PAUSED;
              } else {
                continue;
              }
              this.activity.audioCacheService
                .setStatus(streamUrl, state);
              refresh = true;
            }
          }
        } else { // Service is null
          // Without a service only the file checks run, with the same outcomes as above.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String streamUrl = item.uri;
            if (this.activity.audioCacheService
              .isTracked(streamUrl)) {
              CacheItem cacheItem = this.activity.audioCacheService
                .getCacheItem(streamUrl);
              if (cacheItem.downloaded) {
                if (reload && this.activity.hasCacheFile(cacheItem.filePath)) {
                  continue;
                }
                this.activity.audioCacheService
                  .setDownloaded(streamUrl, false);
              } else {
                if (cacheItem.state != CacheState.DOWNLOADED) {
                  continue;
                }
                if (reload && this.activity.hasCacheFile(cacheItem.filePath)) {
                  this.activity.audioCacheService
                    .setDownloaded(streamUrl, true);
                } else {
                  this.activity.audioCacheService
                    .setStatus(streamUrl, CacheState.NONE);
                }
              }
              refresh = true;
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return new Boolean(refresh);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean refresh = ((Boolean) result).booleanValue();
      // Rows redraw only for an uncancelled task that changed something.
      if (!this.isCancelled() && refresh && this.activity.playlistView != null) {
        // Update the UI if there were changes
        RecyclerView.Adapter adapter = this.activity.playlistView
          .getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Resolves the stored file name through the cache service and checks that the file exists; false
   * without a service or for a null or empty name.
   */
  private boolean hasCacheFile(String localFile) {
    return audioCacheService != null && localFile != null && localFile.length() > 0
      && new File(audioCacheService.getFilePath(localFile)).exists();
  }

  /**
   * Starts a rebuild of the playlist by the manager. A playlist built from the fixed path and
   * stored modes is placed in the manager's static slot, and the EXPAND intent names the four
   * resource arrays, the save file and the save-after-expanding flag. The result comes as
   * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spin runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.lorradex.acc.Audio480793.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio480793_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio480793/playlist_911797_739462_480793";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playlistMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    // Set static so the playlist manager can expand it
    Audio480793_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480793_track_files);
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480793_track_titles);
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio480793_track_descriptions);
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio480793_track_types);
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", "Audio480793_playlist.json");
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpin();
  }

  /**
   * True only with a service and a playlist whose contents match the playlist the service holds.
   */
  private boolean isPlayingThisPlaylist() {
    return (this.audioService != null && playlist != null && this.playlist.matches(audioService.getPlaylist()));
  }

  private void startRefreshSpin() {
    // Might not be valid yet if called at start
    refreshAnimating = refreshMenuItem == null; // If null set to true to trigger animation later
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  /**
   * Collapses the action view and clears the deferred flag, so a later menu build does not restart
   * the spin.
   */
  private void stopRefreshSpin() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Does nothing before currentTimeView is known; otherwise stops the blinker and leaves the time
   * visible whatever phase it was in.
   */
  private void stopTimeBlink() {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before Android M there is no runtime check for this permission, so it returns true; from M on
   * it depends on the choice made on the system screen.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The stored preference decides, with SEQUENTIAL as default when nothing was stored, and valueOf
   * throws if the stored name is not a PlaylistMode constant. The playlist, the service and
   * SEQUENTIAL are consulted only when no preferences object is available.
   */
  private PlaylistMode getShuffleMode() {
    PlaylistMode shuffleMode = null;
    SharedPreferences prefs = this.getPlayerPreferences();
    if (prefs != null) {
      String mode = prefs.getString(KEY_PLAYLIST_MODE,
        PlaylistMode.SEQUENTIAL.name());
      shuffleMode = PlaylistMode.valueOf(mode);
    }
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.playlistMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getPlaylistMode();
      } else {
        shuffleMode = PlaylistMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same rule as getShuffleMode, with OFF as default and last fallback.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeat = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      String mode = prefs.getString(KEY_REPEAT_MODE,
        RepeatMode.OFF.name());
      repeat = RepeatMode.valueOf(mode);
    }
    if (repeat == null) {
      if (this.playlist != null) {
        repeat = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeat = this.audioService.getRepeatMode();
      } else {
        repeat = RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * A named file, so the modes are kept apart from the activity-scoped getPreferences file that
   * holds the list position.
   */
  private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * No TelephonyManager counts as having phone service; otherwise any phone type other than NONE
   * does.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Redraws the controls from the service. While it plays this playlist, the seek bar is enabled
   * with the track's duration as maximum, the title is set only if none is shown, position and
   * total time are set, the one-second updater starts when playing, and a seek listener is
   * installed. Otherwise everything returns to the idle look with no_track.
   */
  private void updatePlaybackUi() {

    // The seek bar is looked up on every call, since onStop nulls it.
    seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && this.isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          seekBar.setMax(this.audioService.getDuration());
          // A title already shown, such as an error message, survives redraws; only a missing or
          // no_track title is replaced.
          if (trackTitleView == null || this.statusText == null
            || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00"); //$NON-NLS-1$
          }
          int duration = this.audioService.getDuration();
          // A duration of -1 shows 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration)
            : "0:00"); //$NON-NLS-1$
          if (this.audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Each redraw installs a new listener in place of the old one. Only user drags seek, and
        // only while the service plays this playlist; the elapsed text follows the drag either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            if (fromUser && audioService != null) {
              // Only seek when the service is playing this playlist
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        this.updatePlayPauseButtons(audioService.isPlaying());
      } else { // Service is null or playlist is not playing
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        setCurrentTimeText("0:00"); //$NON-NLS-1$
        setTotalTimeText("0:00"); //$NON-NLS-1$
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible, and with a playlist
   * also its player state name and current index. Nothing is saved before the layout manager
   * exists.
   */
  private void savePlaybackState() {
    int firstVisiblePosition = -1;
    if (this.layoutManager != null) {
      firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, firstVisiblePosition);
          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, this.playlist.playerState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE intent starts, since the
   * intent carries only the file name; the PLAYLIST_SAVED broadcast is ignored.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
      "com.lorradex.acc.Audio480793.PlaylistManager.action.SAVE",
      null, this, Audio480793_PlaylistManager.class);
    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", "Audio480793_playlist.json"); //$NON-NLS-1$
    // Set static so the playlist manager can save it
    Audio480793_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

}
