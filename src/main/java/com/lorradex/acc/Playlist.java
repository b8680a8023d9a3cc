package com.lorradex.acc;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with the current track, its play order and its shuffle and repeat
 * modes. PlaylistBuilder makes one from a screen's track arrays, PlaylistExpander does the same on
 * a playlist manager's worker thread, and PlaylistLoader saves it to and reads it from a file.
 */
public class Playlist
{
	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** Why the playlist moves on: the listener asked for it, or the current track ended. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	public String id = "";
	public String name = "";
	public String description = "";
	/** Assets folder of the playlist's asset tracks. */
	public String audioFolder = "";
	/** The screen that shows this playlist. */
	public String ownerClassName;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state, kept in step by AudioService while it plays this playlist. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** The play order in shuffle mode: item indices. */
	private int[] order = new int[0];
	private int currentIndex = -1;

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		return item == null ? -1 : indexOfUri(item.uri);
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;

		return -1;
	}

	/** The same playlist: the same id and the same tracks. */
	public boolean matches(Playlist other)
	{
		if (other == null || !id.equals(other.id) || other.size() != size())
			return false;

		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;

		return true;
	}

	public boolean isSameInstance(Object other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		return matches(other) && Arrays.equals(order, other.order);
	}

	/** Makes a new random play order, used while the mode is SHUFFLE. */
	public void shuffle()
	{
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			indices.add(i);
		Collections.shuffle(indices);

		order = new int[indices.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = indices.get(i);
	}

	/**
	 * Moves to the next track in play order. A finished track is played again under ONE_TRACK; at
	 * the end of the list a manual step and ALL_TRACKS start over, while a finished track under
	 * the other modes ends the playlist.
	 *
	 * @return false when the playlist has ended
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;

		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;

		int position = positionOf(currentIndex) + 1;

		if (position >= items.size())
		{
			if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
				return false;

			position = 0;
		}

		currentIndex = trackAt(position);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous()
	{
		if (items.isEmpty())
			return;

		int position = positionOf(currentIndex) - 1;
		currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
	}

	private boolean isShuffled()
	{
		return playlistMode == PlaylistMode.SHUFFLE && order.length == items.size();
	}

	private int positionOf(int index)
	{
		if (!isShuffled())
			return index;

		for (int i = 0; i < order.length; i++)
			if (order[i] == index)
				return i;

		return -1;
	}

	private int trackAt(int position)
	{
		return isShuffled() ? order[position] : position;
	}

	/** A playlist whose tracks are not all in the app's assets goes through its playlist manager. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);

		for (int i = 0; i < files.length && i < types.length; i++)
			if (AudioItem.TrackType.valueOf(types[i].toUpperCase()) != AudioItem.TrackType.ASSET)
				return true;

		return false;
	}

	/** Makes a playlist from a screen's track arrays; path is "audio folder/playlist id". */
	public static class PlaylistBuilder
	{
		public String path = "";
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		String id;
		String name = "";
		String description = "";
		final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId)
		{
			Resources resources = context.getResources();

			return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
					resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i].toUpperCase())));

			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			int slash = path.lastIndexOf('/');

			playlist.audioFolder = slash < 0 ? "" : path.substring(0, slash);
			playlist.id = id != null ? id : path.substring(slash + 1);
			playlist.name = name;
			playlist.description = description;
			playlist.ownerClassName = ownerClassName;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			playlist.order = new int[0];

			if (playlistMode == PlaylistMode.SHUFFLE)
				playlist.shuffle();

			return playlist;
		}
	}

	/**
	 * Builds the expanded playlist on a playlist manager's worker thread; the main thread may
	 * cancel it while it runs.
	 */
	public static class PlaylistExpander extends PlaylistBuilder
	{
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name)
		{
			super(null);
			this.id = id;
			this.name = name;
		}

		/** Takes the given playlist's folder, modes, screen and description. */
		public void copyFrom(Playlist playlist)
		{
			path = playlist.audioFolder + "/" + playlist.id;
			description = playlist.description;
			ownerClassName = playlist.ownerClassName;
			playlistMode = playlist.playlistMode;
			repeatMode = playlist.repeatMode;
		}

		@Override
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			running = true;

			for (int i = 0; i < files.length && !cancelled; i++)
				super.addTracks(new String[] { files[i] }, new String[] { titles[i] }, new String[] { descriptions[i] }, new String[] { types[i] });

			running = false;
			finished = true;
			return this;
		}

		@Override
		public Playlist build()
		{
			return cancelled ? null : super.build();
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return !running && !finished && !cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}
	}

	/** Saves a playlist as JSON in the app's files, or reads one back with the time it was saved. */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file read by load was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads a saved playlist; a missing file throws FileNotFoundException. */
		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;

			try (InputStream in = new FileInputStream(context.getFileStreamPath(filename)))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];

				for (int count; !isCancelled() && (count = in.read(buffer)) != -1; )
					out.write(buffer, 0, count);

				if (isCancelled())
					return;

				json = new JSONObject(out.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist read by load. */
		public Playlist getPlaylist(Context context) throws IOException
		{
			try
			{
				PlaylistBuilder builder = new PlaylistBuilder(context);
				JSONArray tracks = json.getJSONArray("tracks");

				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					builder.addTracks(new String[] { track.getString("uri") }, new String[] { track.getString("title") },
							new String[] { track.getString("description") }, new String[] { track.getString("type") });
				}

				builder.path = json.getString("audioFolder") + "/" + json.getString("id");
				builder.name = json.getString("name");
				builder.description = json.getString("description");
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));

				Playlist loaded = builder.build();
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				return loaded;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the time now. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;

			try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename)))
			{
				JSONArray tracks = new JSONArray();

				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));

				JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
						.put("name", playlist.name).put("description", playlist.description)
						.put("audioFolder", playlist.audioFolder).put("ownerClassName", playlist.ownerClassName)
						.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);

				out.write(saved.toString().getBytes("UTF-8"));
				state = LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}
	}
}
