/*
 * Background service that loads, expands and saves a single playlist held in a static field,
 * handling one request at a time on the service's worker thread. Each step records a status in the
 * volatile field and in private shared preferences, so the static queries can read it from any
 * context. LOAD, EXPAND and SAVE each end with a local broadcast reporting success, or an error
 * that carries the status name. LOAD and EXPAND replace the static playlist on success, EXPAND can
 * chain a save, and SAVE writes the static playlist. CANCEL takes effect in onStartCommand, ahead
 * of the queue, by cancelling the running loader or expander.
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

public class Audio480793_PlaylistManager extends IntentService 
{
    /**
     * Shared by every caller in the process: it is set after a successful load or expansion and is
     * the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onDestroy runs on the main thread and reads this value, while requests set
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * onStartCommand and onDestroy cancel these from the main thread while onHandleIntent uses
     * them on the worker thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    public Audio480793_PlaylistManager() 
    {
        super("Audio480793_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) 
    {
        // A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is,
        // instead of the one-day default used when the extra is missing.
        final Intent intent = new Intent("com.lorradex.acc.Audio480793.PlaylistManager.action.LOAD", null, context, Audio480793_PlaylistManager.class);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading was neither cancelled nor failed and the stored copy
     * is fresh enough; it is also handed to AudioService. Otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged after a cancel or
     * failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) 
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the load time does not count toward the
                // age. Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age
                // 90000000, which is STALE. A timestamp later than now gives a negative age, which
                // is also STALE unless maxAge is 0 or less.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Reads the persisted status, so any context sees the value the service last committed, or
     * UNKNOWN if nothing was stored. valueOf needs an enum constant name, and setStatus writes
     * exactly that.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.lorradex.acc.Audio480793.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() 
    {
        return "com.lorradex.acc.Audio480793.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) 
    {
        Audio480793_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING through
     * an error broadcast. SAVING is set before the loader is created, so onDestroy will not mark
     * that loader cancelled.
     */
    private void savePlaylist(final Playlist playlist, final String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit applies synchronously, so a receiver that calls getStatus after the following
     * broadcast sees the new value.
     */
    private void setStatus(final PlaylistStatus status) 
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.lorradex.acc.Audio480793.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read at send time, so callers set the error status before calling.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) 
    {
        final Intent intent = new Intent();
        intent.setAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }

    /**
     * These checks read the value last committed by setStatus, not whether a request is actually
     * running.
     */
    static boolean isExpanding(final ContextWrapper context) 
    {
        return Audio480793_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) 
    {
        final PlaylistStatus status = Audio480793_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) 
    {
        final PlaylistStatus status = Audio480793_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Every broadcast in this class goes through this local manager, so only receivers in this
        // process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // A loader used for saving is not cancelled here. Otherwise, any pending or running loader
        // or expander is cancelled before teardown.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorradex.acc.Audio480793.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age is 86400000 ms, one day;
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation overrides a finished load: the CANCEL flag, a cancelled loader
                    // or a cancelled expander each report CANCELLED_LOADING.
                    if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            Audio480793_PlaylistManager.currentPlaylist = playlist;
                            broadcast_intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
                            broadcast_intent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        final Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        broadcast_intent.putExtra("com.lorradex.acc.PlaylistManager.extra.STATUS", status.name());
                        broadcast_intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                }
            } else if ("com.lorradex.acc.Audio480793.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current static playlist; when there is none, it ends
                // with ERROR_EXPANDING and an error broadcast with neither filename nor id.
                final Playlist originalPlaylist = Audio480793_PlaylistManager.currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");
                    boolean savePlaylistAfterExpanding = false;
                    // A null filename passes this check, so the save flag is read, and
                    // savePlaylist later rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra("com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylistAfterExpanding);
                    }
                    Playlist playlist = null;
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                // The expanded playlist is a copy of the original tracks plus the
                                // tracks built from the four resource arrays.
                                expander.copyFrom(originalPlaylist);
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during expansion discards the built playlist, and the error
                    // broadcast uses the id captured before expanding.
                    if (expander != null && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.lorradex.acc.Audio480793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio480793_PlaylistManager.currentPlaylist = playlist;
                            broadcast_intent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                        // The optional save runs after the EXPANDED broadcast and moves the status
                        // on to SAVING, then to SAVED or ERROR_SAVING, with its own broadcast.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorradex.acc.Audio480793.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; when there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio480793_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.lorradex.acc.Audio480793.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    /**
     * CANCEL is handled here because this runs on the main thread as soon as the intent arrives,
     * whereas onHandleIntent would only see it after the current request finishes. The intent is
     * still passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int startFlags, final int startId) 
    {
        if (intent != null) {
            if ("com.lorradex.acc.Audio480793.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
        return super.onStartCommand(intent, startFlags, startId);
    }
}
