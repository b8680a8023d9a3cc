/*
 * Runnable that removes the owner's dialog 3 and shows dialog 2, filling the track-info fields
 * from the item alone. Title and description are copied from the item, while artist, album, year
 * and shoutcast are blanked.
 */
package com.lorradex.acc;

final class Audio480798ShowBasicTrackInfo implements Runnable {

    final Audio480798 owner;
    final AudioItem item;

    Audio480798ShowBasicTrackInfo(final Audio480798 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearTrackInfoRequest();
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
