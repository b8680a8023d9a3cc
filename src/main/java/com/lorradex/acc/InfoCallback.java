package com.lorradex.acc;

/** Receives a track's tags on the main thread. */
public interface InfoCallback
{
	void onTrackInfo(TrackInfo info);
}
