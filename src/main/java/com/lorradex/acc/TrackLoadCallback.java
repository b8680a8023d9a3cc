package com.lorradex.acc;

/**
 * Forwards item lookups for one AudioItem to the audio screen.
 */
final class TrackLoadCallback implements TrackLoader.Callback {
    private final Audio480806 audio;
    private final AudioItem item;

    TrackLoadCallback(final Audio480806 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ItemResult itemResult) {
        this.audio.handleItemResult(this.item, itemResult);
    }

    @Override
    public final void onError(String playlistName, int errorCode) {
        // Only error codes -3 and -1 record the playlist name; all other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.audio.errorPlaylistName = playlistName;
        }
    }
}
