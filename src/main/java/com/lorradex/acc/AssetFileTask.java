/*
 * Reads the tags of an audio asset: lookUp points a MediaMetadataRetriever at the descriptor's
 * byte range and builds a TrackInfo from it, and deliver hands that result to the callback given
 * at construction.
 */
package com.lorradex.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file in the app's assets. */
public class AssetFileTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
	private final InfoCallback callback;

	public AssetFileTask(InfoCallback callback, Runnable failure)
	{
		super(failure);
		this.callback = callback;
	}

	@Override
	protected TrackInfo lookUp(AssetFileDescriptor file) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The start offset and length restrict reading to this asset's bytes within the
			// descriptor's file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		}
		finally
		{
			// Runs on success and on failure alike, so the retriever and the descriptor are both
			// closed here.
			retriever.release();
			file.close();
		}
	}

	@Override
	protected void deliver(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
