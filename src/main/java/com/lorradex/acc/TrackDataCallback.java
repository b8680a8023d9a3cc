package com.lorradex.acc;

/**
 * Passes loaded track data to the activity and keeps the returned HTML for error codes -3 and -1;
 * other codes are ignored.
 */
final class TrackDataCallback implements TrackLoader.Callback
{
	final Audio480803 activity;
	final AudioItem item;

	TrackDataCallback(final Audio480803 activity, final AudioItem item)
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
	public final void onError(final String html, final int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				this.activity.lastBadHtml = html;
		}
	}
}
