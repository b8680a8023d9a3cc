/*
 * Fills the Audio480806 track info fields from the item alone, with only the title and path set
 * and artist, album, genre and stream text blank. It then resets the scroll, prepares the dialog
 * and replaces dialog 3 with dialog 2.
 */
package com.lorradex.acc;

final class Audio480806ShowTrackInfoRunnable implements Runnable {
    private final Audio480806 audio;
    private final AudioItem item;

    Audio480806ShowTrackInfoRunnable(final Audio480806 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        this.audio.resetTrackInfoScroll();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackShoutcast = "";
        this.audio.trackPath = this.item.uri;
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
