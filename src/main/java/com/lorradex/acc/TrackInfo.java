package com.lorradex.acc;

import android.media.MediaMetadataRetriever;

/** An audio file's tags. */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
	public String genre;

	/** Reads the tags of the retriever's file; a missing tag is empty. */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
