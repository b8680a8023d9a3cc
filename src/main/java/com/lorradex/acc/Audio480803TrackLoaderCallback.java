package com.lorradex.acc;

/**
 * Passes loaded track data to the activity and keeps the stream URL for error codes BAD_STATUS_PAGE
 * and NO_STATUS_PAGE; other codes are ignored.
 */
final class Audio480803TrackLoaderCallback implements TrackLoader.Callback
{
	final Audio480803 activity;
	final AudioItem item;

	Audio480803TrackLoaderCallback(final Audio480803 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final ItemResult data)
	{
		this.activity.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(final String url, final int code)
	{
		switch (code)
		{
			case TrackLoader.BAD_STATUS_PAGE:
			case TrackLoader.NO_STATUS_PAGE:
				this.activity.lastBadStreamUrl = url;
		}
	}
}
