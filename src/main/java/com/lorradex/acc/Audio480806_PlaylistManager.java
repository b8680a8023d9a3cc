/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. Each request moves a
 * PlaylistStatus that setStatus keeps both in a field and in private shared preferences, so the
 * static status queries can read it from any ContextWrapper without a service instance. Outcomes
 * go out as local broadcasts carrying the filename, the playlist id or the status name. The latest
 * loaded or expanded playlist sits in a static field that expand and save read, so they act on
 * whatever a prior load, expansion or setCurrentPlaylist left there. AudioService is told of each
 * successful load and expansion.
 */
package com.lorradex.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio480806_PlaylistManager extends IntentService  {

    /**
     * Action strings are built from getPrefix, so they share one namespace with the broadcast
     * actions below, while the extra keys use their own literal prefix.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.lorradex.acc.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-visible so receivers of the loaded, expanded and error broadcasts can read the
     * playlist id.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";
    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts, which a receiver can turn
     * back into the enum with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS =
            "com.lorradex.acc.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance within the process and is shared with
     * callers of getCurrentPlaylist and setCurrentPlaylist; load and expand replace it only on
     * success.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which the service runs before any intent is handled, so every broadcast
     * path can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio480806_PlaylistManager() {
        super("Audio480806_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check; the one-day
     * default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio480806_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when loading finished without cancel or failure and passed the age
     * test; otherwise it returns null and, for stale, missing or unreadable files, records why in
     * the status. The loader is kept in the field so a cancel from onStartCommand can reach it
     * mid-load.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        // This local shadows the status field; null means there is no failure outcome to record at
        // the end.
        PlaylistStatus status = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The age is measured against the time captured before loading starts.
            final long time = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled()
                    && !loader.hasFailed()) {
                // Example: with maxAgeMillisecs 86400000 and a timestamp two days before time,
                // localAge is 172800000, so the result is STALE and null is returned; a timestamp
                // after time gives a negative age and is also stale, while a max age of 0 or less
                // accepts any age.
                final long localAge = time - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (localAge < 0 || localAge > maxAgeMillisecs)) {
                    status = PlaylistStatus.STALE;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (final FileNotFoundException exc) {
            // A missing file is reported as NOT_FOUND without a stack trace, while any other I/O
            // error becomes ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch (final IOException exc) {
            exc.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // A cancelled or failed load leaves the stored status unchanged.
        if (status != null) {
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none is stored; valueOf needs the stored
     * string to be a constant name, which setStatus provides by writing status.name().
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                wrapper.getSharedPreferences(
                        "com.lorradex.acc.Audio480806.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null
                && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static so the static final action and broadcast strings above can call it during class
     * initialization.
     */
    public static String getPrefix() {
        return "com.lorradex.acc.Audio480806.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise saves through a loader wrapping the playlist and broadcasts the
     * filename on success. Replacing the loader field means onDestroy sees the saving loader,
     * which it leaves alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (final IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * getStatus call from another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings =
                getSharedPreferences("com.lorradex.acc.Audio480806.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so it names whichever error or cancel status the
     * caller set just before; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a service field, so they work from any
     * ContextWrapper whether or not the service is running.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished load or expansion cancelled when the service is torn down; a loader used
     * for saving is left running while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so status queries see the
                // request as busy at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist =
                        loadPlaylist(filename, maxAgeMillisecs);
                // A cancel from onStartCommand can arrive while loadPlaylist runs, so all three
                // cancel markers are checked before any result is reported.
                if ((cancelled
                        || (loader != null && loader.isCancelled()))
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The not-loaded broadcast carries the status loadPlaylist left, such as
                // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader reported
                // failure.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so a receiver calling getCurrentPlaylist gets
                    // this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last load, expansion or
                // setCurrentPlaylist; without one it fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four ids select string-array resources that are read below and passed
                // together to addTracks.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename passes the empty-string test, so a save can still be
                // requested and savePlaylist then sets ERROR_SAVING; an empty filename turns
                // saving off.
                final boolean saveAfterExpanding =
                        ((!"".equals(filename))
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current id and name, copies the existing
                        // playlist, appends the resource arrays, and build yields the expanded
                        // playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.copyFrom(playlist);
                            playlist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // The expander may be cancelled from onStartCommand during addTracks or build, so
                // its flag is checked before the result is used.
                if ((expander != null
                        && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // Success persists EXPANDED, tells AudioService, replaces currentPlaylist and
                    // broadcasts the id; an optional save afterwards moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * already running on the worker thread: it sets the shared flag, marks the live loader and
     * expander cancelled, and asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
