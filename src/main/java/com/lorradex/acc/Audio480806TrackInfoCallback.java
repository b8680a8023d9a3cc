/*
 * Takes fetched track info for an item into the Audio480806 fields, removes dialog 3, calls
 * clearTrackInfoRequest and opens dialog 2.
 */
package com.lorradex.acc;

final class Audio480806TrackInfoCallback implements InfoCallback {
    private final Audio480806 audio;
    private final AudioItem item;

    Audio480806TrackInfoCallback(final Audio480806 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        this.audio.trackTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackGenre = info.genre;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackPath = this.item.uri;
        this.audio.prepareTrackInfoDialog();
        // showingTrackInfo is set after the fields; onPrepareDialog(2) fills the dialog.
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoScroll();
        this.audio.showDialog(2);
    }
}
