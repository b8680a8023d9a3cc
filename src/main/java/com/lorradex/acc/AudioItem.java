package com.lorradex.acc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an audio file in the app's assets, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** The kinds of track the playlists tell apart, named as in the screens' track type arrays. */
	public enum TrackType
	{
		ASSET, FILE, STREAM;

		public boolean isLive()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** Only remote files can be downloaded into the cache. */
	public boolean isDownloadable()
	{
		return type == TrackType.FILE;
	}

	/** A remote track is shared with its address. */
	public boolean shouldShareUrl()
	{
		return !isAsset();
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem first, AudioItem second)
	{
		return first == second || (first != null && first.isSameAs(second));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeStringArray(new String[] { uri, title, description, artist, album, year, type.name() });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] values = in.createStringArray();
			AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[6]));
			item.artist = values[3];
			item.album = values[4];
			item.year = values[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
