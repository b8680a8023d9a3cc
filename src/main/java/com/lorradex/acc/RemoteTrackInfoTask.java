/*
 * lookUp reads the tags on the worker thread, and deliver hands them to the callback on the main
 * thread.
 */
package com.lorradex.acc;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class RemoteTrackInfoTask extends MetadataTask<String, TrackInfo>
{
	private final InfoCallback callback;

	public RemoteTrackInfoTask(InfoCallback callback, Runnable failure)
	{
		super(failure);
		this.callback = callback;
	}

	@Override
	protected TrackInfo lookUp(String url) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(url, new HashMap<String, String>());
			return TrackInfo.read(retriever);
		}
		finally
		{
			// The retriever is released even when reading throws, and MetadataTask then runs the
			// failure step.
			retriever.release();
		}
	}

	@Override
	protected void deliver(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
