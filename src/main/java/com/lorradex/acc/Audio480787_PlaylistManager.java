/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static getStatus helpers let other components read
 * progress without binding to the service. The loaded or expanded playlist lives in a static field
 * that outlives the service instance; EXPAND builds on it and SAVE writes it. CANCEL is handled on
 * the main thread in onStartCommand, which marks the loader, the expander and the service as
 * cancelled while a queued request may still be running.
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

public class Audio480787_PlaylistManager extends IntentService {
    /**
     * Fields written by the worker thread and read by onStartCommand and onDestroy on the main
     * thread are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Shared by all instances and kept after the service is destroyed; it is set before the loaded
     * or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;
	private volatile boolean cancelled;

    public Audio480787_PlaylistManager() {
        super("Audio480787_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is never reported STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.lorradex.acc.Audio480787.PlaylistManager.action.LOAD", null, context, Audio480787_PlaylistManager.class);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // A new loader replaces the previous one on each call, so onStartCommand and onDestroy act
        // on the most recent load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist loaded = null;
    	
        // This local shadows the status field and is written to it only at the end, so a cancelled
        // or failed load leaves the status set by the caller, LOADING, in place.
        PlaylistStatus status = null;
    	
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                	if (!this.loader.hasFailed()) {
                        // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
                        // exceeds the limit, nothing is returned and the status becomes STALE.
                        final long age = currentTimeMillis - this.loader.timestamp;
                        // older than the max age, or dated in the future, counts as stale
		                if (maxAge > 0L && (age < 0L || age > maxAge)) {
		                    status = PlaylistStatus.STALE;
		                } else {
		                    // Status FRESH and the AudioService notice happen here, before
		                    // onHandleIntent sends the loaded broadcast.
		                    loaded = this.loader.getPlaylist(this);
		                    this.setStatus(PlaylistStatus.FRESH);
		                	AudioService.onPlaylistLoaded(loaded);
		                }
                	}
                }
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (status != null) this.setStatus(status);
        
        return loaded;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance; it is UNKNOWN
     * when nothing has been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lorradex.acc.Audio480787.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.lorradex.acc.Audio480787.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio480787_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. On success PLAYLIST_SAVED carries the filename; an IOException falls through to
     * the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Saving replaces the loader field too, which is why onDestroy checks for SAVING before
        // cancelling it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);

            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();            	
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a status read through getStatus right after this call sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorradex.acc.Audio480787.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so setStatus must run before this call for
     * receivers to see the reason.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio480787_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
    	// A save in progress is not cancelled on destroy; a pending or running load is marked
    	// CANCELLED by setting its state directly.
    	if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
        	this.expander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorradex.acc.Audio480787.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                
                // Checked after loading, so a late cancel still turns the outcome into
                // CANCELLED_LOADING even when loadPlaylist has already set FRESH.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                if (loadedPlaylist != null) {
                    if (loadedPlaylist == null) return;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio480787_PlaylistManager.currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    // Reached when loadPlaylist returned null without a cancel; the STATUS extra
                    // tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.lorradex.acc.Audio480787.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio480787_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // The four resource ids default to 0 when absent; each names a string array
                    // read below.
                    final int filesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");
                    // A missing filename is not the empty string and so still passes this test;
                    // savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    
                    // A cancel that arrived before the expander was created ends here without
                    // building anything.
                    if (this.cancelled) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, currentPlaylist.id);
                    	return;
                    }

                    else if (currentPlaylist != null && this.getResources() != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    	if (this.expander != null) {
	                        final Resources resources = this.getResources();
	                        final String[] files = resources.getStringArray(filesResId);
	                        final String[] titles = resources.getStringArray(titlesResId);
	                        final String[] descriptions = resources.getStringArray(descriptionsResId);
	                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    		// The expander takes the current playlist's folder and modes, and its
                    		// tracks from the four resource arrays.
                    		this.expander.copyFrom(currentPlaylist);
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    	}
                    }
                    
                	// Checked after the build, so a cancel during expansion discards the built
                	// playlist.
                	if (this.expander != null && this.expander.isCancelled()) {
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, playlistId);
                        return;
                	}
                	
                    if (playlist != null) {
                        // The order is status, AudioService notice, static field and broadcast,
                        // and only then the optional save, which moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist == null) return;
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio480787_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded yet, so there is nothing to expand and no id to
                    // report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.lorradex.acc.Audio480787.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes the static current playlist; savePlaylist sets SAVING again
                // before writing.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio480787_PlaylistManager.currentPlaylist, intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lorradex.acc.Audio480787.PlaylistManager.action.CANCEL".equals(action)) ;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while a request is still running in onHandleIntent. The intent is still
            // passed to super and later reaches onHandleIntent, where it does nothing.
            if ("com.lorradex.acc.Audio480787.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
            	if (this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
                // stopSelf asks the service to stop, and onDestroy then cancels a loader or
                // expander that is still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
