/*
 * Fills the activity's track info fields when a lookup returns, then shows dialog 2. Artist, album
 * and year come from the result, or are blank when it is null, while title and description come
 * from the item.
 */
package com.lorradex.acc;

final class Audio480803TrackInfoCallback implements InfoCallback
{
	final Audio480803 activity;
	final AudioItem item;

	Audio480803TrackInfoCallback(final Audio480803 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoRequest();

		this.activity.trackInfoTitle = this.item.title;

		if (info != null)
		{
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		// The scroll offset is reset after all fields are set and before showingTrackInfo becomes true.
		this.activity.resetTrackInfoScroll();

		this.activity.showingTrackInfo = true;
		// Here the dialog is prepared only after every field is set and the flag is raised.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
