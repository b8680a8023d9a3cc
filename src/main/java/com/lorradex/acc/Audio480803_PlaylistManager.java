/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a status in
 * private shared preferences, and the static is* helpers read it back so other components can
 * check progress without a service instance. A successful load or expand replaces the static
 * current playlist before its broadcast goes out. Expand and save both work on that playlist, so
 * it must already be set, by a load or by setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audio480803_PlaylistManager extends IntentService {
    public static String getActionPrefix() { return "com.lorradex.acc.Audio480803.PlaylistManager."; }
    public static final String ACTION_LOAD = (getActionPrefix() + "action.LOAD");
    public static final String ACTION_SAVE = (getActionPrefix() + "action.SAVE");
    public static final String ACTION_EXPAND = (getActionPrefix() + "action.EXPAND");
    public static final String ACTION_CANCEL = (getActionPrefix() + "action.CANCEL");
    public static final String BROADCAST_PLAYLIST_LOADED = (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_SAVED = (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    public static final String BROADCAST_PLAYLIST_EXPANDED = (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_ERROR = (getActionPrefix() + "broadcast.ERROR");
    public static final String EXTRA_FILENAME = "com.lorradex.acc.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.lorradex.acc.PlaylistManager.extra.STATUS";
    /**
     * 24 hours, used only when a load intent carries no max-age extra; createLoadIntent always
     * sets 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Shared by every service instance and by package callers through the static accessors; it is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field holds the loader for a save as well as for a load.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the value last persisted by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    public Audio480803_PlaylistManager() {
        super("Audio480803_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, so loadPlaylist accepts the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio480803_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file's
     * timestamp is recent enough; otherwise it returns null, and for a stale, missing or
     * unreadable file it records the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment the load started, not from when it ended.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long ageMillis = (now - loader.timestamp);
                    // A max age of 0 or less skips the check; otherwise the age must lie in
                    // 0..max, so with max 86,400,000 and a timestamp 100,000 ms before now the age
                    // of 100,000 passes, while a timestamp in the future gives a negative age and
                    // counts as stale.
                    if ((maxAgeMillisecs <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file and key; with no
     * stored value it returns UNKNOWN, and a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.lorradex.acc.Audio480803.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            statusRead = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusRead;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file through a loader that wraps it; a null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast, while
     * success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored value is in place before the next step runs;
     * readStatus reads the same file and key.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.lorradex.acc.Audio480803.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status so receivers can tell which step failed; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers use the persisted status, not the instance field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusRead = readStatus(context);
        return ((statusRead == PlaylistStatus.LOADING) || (statusRead == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusRead = readStatus(context);
        return ((statusRead == PlaylistStatus.SAVING) || (statusRead == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, savePlaylist and broadcastError all send through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left to run; a pending or running load and any
        // unfinished expansion are cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, which handles intents one at a time in arrival order, so a save
     * queued after a load sees the loaded playlist.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding reports it at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final boolean successful;
                Playlist loadedPlaylist;
                if ((filename == null) || ("".equals(filename))) {
                    successful = false;
                    loadedPlaylist = null;
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Success also requires that no cancel arrived, because onStartCommand can
                    // flag the service, the loader or the expander while the load runs.
                    successful = ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())) && (loadedPlaylist != null));
                }
                // Failures split three ways: an empty name is an error, a cancellation is reported
                // as cancelled, and anything else sends NOT_LOADED carrying whatever status
                // loadPlaylist left, such as STALE or NOT_FOUND.
                if (!successful) {
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else if (loadedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so a receiver that
                    // calls getCurrentPlaylist gets the new one.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static current playlist; if there is none, it fails at
                // once.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = originalPlaylist.id;
                Playlist expandedPlaylist = null;
                // The four ids name string-array resources that supply the tracks to add.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still tries to
                // save, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the original's id and name, copies its tracks,
                        // then appends the tracks from the resource arrays; build() yields the new
                        // playlist.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.copyFrom(originalPlaylist);

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Only the expander's own cancel flag is checked here; the service-wide flag was
                // checked before expanding began.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    else {
                        // EXPANDED is stored before AudioService is told and before any save,
                        // which then moves the status to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the current playlist is; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel reaches a load
     * or expansion already in progress; the cancel intent is still passed on and then ignored in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
                // stopSelf ends the service, and onDestroy then repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
