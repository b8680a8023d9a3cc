/*
 * Runnable that replaces the owner's getting-track-info dialog with its track-info dialog, using
 * only the item for content. Title and description are copied from the item, while artist, album,
 * year and shoutcast are blanked. All fields and the showingTrackInfo flag are written before
 * showDialog is called.
 */
package com.lorradex.acc;

final class Audio480793ShowBasicTrackInfo implements Runnable {

    final Audio480793 owner;
    final AudioItem item;

    Audio480793ShowBasicTrackInfo(final Audio480793 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
    	// The getting-info dialog is removed before the track-info dialog is shown.
    	owner.removeDialog(Audio480793.DIALOG_GETTING_TRACK_INFO);

        owner.clearTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio480793.DIALOG_TRACK_INFO);
    }
}
