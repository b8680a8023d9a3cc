/*
 * Runs playlist work on a background worker thread. LOAD, EXPAND and SAVE intents are handled one
 * at a time in onHandleIntent. CANCEL is caught in onStartCommand on the main thread, so it can
 * flag the running loader or expander while a task is in progress. Each step records its progress
 * as a PlaylistStatus, both in a field and in shared preferences, so the static readStatus helpers
 * can query it from any context. Results go out through local broadcasts and AudioService
 * callbacks, and the loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * then work from.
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

public class Audio480798_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by static callers. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written by the worker in onHandleIntent and read by onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so it also stops later LOAD and EXPAND work
     * handled by this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio480798_PlaylistManager()
	{
        super("Audio480798_PlaylistManager");
    }

	static Intent createLoadIntent(Context context, final String filename)
	{
		final Intent intent = new Intent(Audio480798_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio480798_PlaylistManager.class);

		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of zero makes loadPlaylist accept a stored playlist of any age. Without
		// this extra, the LOAD handler would default to one day.
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

    /**
     * Returns the playlist only when the load succeeds and is fresh enough. Otherwise it returns
     * null and leaves the status as LOADING (cancelled or failed load), STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
			    // Taken before load runs, so the age is measured from when loading began.
			    long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // exceeds maxAge, so the status becomes STALE and null is returned. A
                    // timestamp later than now gives a negative age, which is also rejected unless
                    // maxAge is zero or less.
                    long age = now - loader.timestamp;

					// a maximum age of zero or less accepts any age
					if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					{
						playlist = loader.getPlaylist(this);

						// The status is set before AudioService is told, so a status read during
						// that callback already sees FRESH.
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						this.setStatus(PlaylistStatus.STALE);
				}
			}
			catch (final FileNotFoundException e)
			{
			    this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

        return playlist;
    }

	/**
	 * Reads the status last committed by setStatus from the preferences file named after the
	 * action prefix without its trailing dot. Returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

    public static String getActionPrefix()
	{
		return "com.lorradex.acc.Audio480798.PlaylistManager.";
	}


	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio480798_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Saves the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean playlistSaved = false;

		if (playlist != null && filename != null && !filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader wrapping the playlist is stored in the loader field, which onDestroy
			// leaves uncancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					playlistSaved = true;

					this.setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(Audio480798_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!playlistSaved)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences preferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the generic ERROR broadcast. The current status name tells receivers which step
	 * failed, and the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String listId)
	{
		final Intent intent = new Intent();
		intent.setAction(Audio480798_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);

		if (listId != null)
			intent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", listId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
        // A running save is left to finish; only a pending or running load or expansion is
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once rather
	 * than waiting behind the task currently in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stopping the service also leads to onDestroy, which repeats the cancellation
				// checks.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Runs on the worker thread, one intent at a time in arrival order, and dispatches on action
     * names built from getActionPrefix.
     */
    @Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.lorradex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename == null || filename.equals(""))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even if a playlist was loaded, and currentPlaylist stays
                    // unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// The STATUS extra says why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed or was cancelled
						// without an exception.
						if (playlist == null)
						{
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio480798_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
						else if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio480798_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
                    }
                    else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Read once, so the whole expansion works on one playlist even if currentPlaylist
				// is replaced meanwhile.
				final Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					final String listId = playlist.id;

					final int filesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");
					// Saving needs the flag, and an empty filename turns it off. A missing
					// filename with the flag set still reaches savePlaylist and ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

								// The current playlist is copied into the expander before the
								// tracks from the four resource arrays are added and the result is
								// built.
								expander.copyFrom(playlist);

								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel that arrives during expansion wins over a built result, so
					// currentPlaylist is kept and nothing is saved.
					if (expander != null && expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, listId);
					}
					else if (expandedPlaylist == null)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, listId);
					}
					else
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced and PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio480798_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra("com.lorradex.acc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving only follows a successful expansion, and it overwrites the
						// EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is current; with none loaded, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
}
