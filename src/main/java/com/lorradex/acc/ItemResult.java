package com.lorradex.acc;

/** A live stream's state, as its SHOUTcast server's status page gives it. */
public class ItemResult
{
	private static final ItemResult EMPTY = new ItemResult("");

	private final String songTitle;
	/** 0 when the stream's source is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public ItemResult(String songTitle)
	{
		this.songTitle = songTitle;
	}

	/** Stands for no result: compared by identity. */
	public static ItemResult empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
