/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, one queued
 * intent at a time. It reports progress as a PlaylistStatus kept in a field and in shared
 * preferences, and reports results as local broadcasts. Every intent passes through onStartCommand
 * on the main thread first, which lets CANCEL set flags and stop the loader or expander at once.
 * All other actions wait for onHandleIntent. The static currentPlaylist links the steps: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they depend on an earlier
 * load or on setCurrentPlaylist.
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

public class Audio480813_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.lorradex.acc.Audio480813.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a prefix without "Audio480813", while action and broadcast names include it;
     * getPrefix returns only the latter form.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_SAVE = "com.lorradex.acc.Audio480813.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_EXPAND = "com.lorradex.acc.Audio480813.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_LOAD = "com.lorradex.acc.Audio480813.PlaylistManager.action.LOAD";
    static final String EXTRA_STATUS = "com.lorradex.acc.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_FILENAME = "com.lorradex.acc.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS = "STATUS";
    public static final String BROADCAST_ERROR = "com.lorradex.acc.Audio480813.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_TITLES_RES_ID = "com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the preferences file that holds the STATUS key read by the static status checks.
     */
    private static final String PREFERENCES = "com.lorradex.acc.Audio480813.PlaylistManager";
    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
    /**
     * Static, so it is shared by every instance and outlives one service instance while the
     * process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The fields loader, expander, cancelled and status are volatile because onStartCommand and
     * onDestroy write or read them on the main thread while onHandleIntent uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset to false, so once CANCEL arrives, any later LOAD or EXPAND handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Starts as UNKNOWN in memory even when preferences still hold a status from an earlier
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio480813_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio480813_PlaylistManager.class.getSimpleName());
    }

    // A load request without a maximum age.
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio480813_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // The 0 matters because onHandleIntent uses the one-day limit when this extra is absent,
        // and loadPlaylist skips the age check for any value of 0 or below.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ names, not the EXTRA_ keys.
     */
    public static String getPrefix() {
        return "com.lorradex.acc.Audio480813.PlaylistManager.";
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            playlistStatus = PlaylistStatus.valueOf(sp.getString(STATUS, playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, since an
     * expansion can end with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus ps = readStatus(wrapper);
        if (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus ps = readStatus(wrapper);
        if (ps == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus ps = readStatus(wrapper);
        if (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the load is cancelled or failed, stale, missing or unreadable. After a
     * cancel or a loader failure the status stays as the caller left it (LOADING); the other
     * outcomes set their own status.
     */
    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to return.
                } else {
                    // Age counts from the start of the load, so time spent loading doesn't make
                    // the file stale. With the limit at 86,400,000 ms, a timestamp 90,000,000 ms
                    // before the start gives STALE, and a timestamp after the start gives a
                    // negative age, also STALE.
                    long age = loadStartMillis - loader.timestamp;
                    if (playlistMaxAgeMillis <= 0 || (age >= 0 && age <= playlistMaxAgeMillis)) { // System clock could be turned back or forward.
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Success ends in SAVED plus PLAYLIST_SAVED carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        //If there is data to save
        boolean written = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set before the loader is replaced, so onDestroy sees SAVING and leaves this loader
            // running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // Set only after save returns, so a thrown IOException leaves it false and reaches
                // the error branch below.
                written = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!written) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A save error carries no playlist id, only the file name when there is one.
            broadcastError(fileName, null);
        }
    }

    /**
     * Kept in memory for this instance and in shared preferences for the static readers such as
     * isLoadingOrExpanding. commit writes synchronously, so another component reading straight
     * after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the in-memory status, so callers must call setStatus before this, as each caller here
     * does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupts playlist loading or expanding.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the one-day limit when the intent has no max-age extra.
                long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillis);
                    // Checked after the load returns. Besides the flag and this load's loader, an
                    // expander left from an earlier EXPAND on this instance also counts if it was
                    // cancelled.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a loader failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a currentPlaylist changed during expansion doesn't affect this
                // run.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // The four resource IDs default to 0, which is not a valid resource;
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // supply all of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off, but a null name passes this test;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only a CANCEL that arrived before this point returns early; a later one is
                    // seen through the expander's cancelled state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The original tracks are copied before the resource tracks are
                                // added, so the new tracks are added after the copied ones.
                                expander.copyFrom(originalPlaylist);
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Null when nothing was loaded, expanded or set, which savePlaylist turns into
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Interrupts playlist loading.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Interrupts playlist expansion.
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the interruption for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included; the CANCEL branch in onHandleIntent
        // then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
