/*
 * Shows dialog 2 for an item when there is no lookup result. It removes dialog 3, clears the
 * pending request, takes the title and description from the item, blanks the other fields, and
 * resets the scroll before showing the dialog.
 */
package com.lorradex.acc;

final class Audio480803ShowTrackInfoRunnable implements Runnable
{
	final Audio480803 activity;
	final AudioItem item;

	Audio480803ShowTrackInfoRunnable(final Audio480803 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same sequence as Audio480803TrackInfoCallback with no lookup result, but
		// prepareTrackInfoDialog runs before the fields are set.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoRequest();

		this.activity.prepareTrackInfoDialog();

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.resetTrackInfoScroll();

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
