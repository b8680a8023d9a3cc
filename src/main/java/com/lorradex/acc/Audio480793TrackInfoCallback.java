/*
 * Handles the result of a track-info lookup for one item. The owner's pending request is cleared
 * on any result, including null. Title and description always come from the item, never from the
 * lookup.
 */
package com.lorradex.acc;

/**
 * Fills the owner's track-info fields from looked-up metadata, then swaps the getting-info dialog
 * for the track-info dialog.
 */
final class Audio480793TrackInfoCallback implements InfoCallback {

    final Audio480793 owner;
    final AudioItem item;

    Audio480793TrackInfoCallback(final Audio480793 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio480793.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null lookup result blanks artist, album and year, so values from a previously shown
        // track do not carry over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio480793.DIALOG_TRACK_INFO);
    }
}
