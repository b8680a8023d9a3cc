package com.lorradex.acc;

/**
 * Forwards item lookups for one AudioItem to the audio screen.
 */
final class Audio480806TrackLoaderCallback implements TrackLoader.Callback {
    private final Audio480806 audio;
    private final AudioItem item;

    Audio480806TrackLoaderCallback(final Audio480806 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ItemResult itemResult) {
        this.audio.handleItemResult(this.item, itemResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that is not a status page records the stream; all other codes are ignored.
        if ((code == TrackLoader.BAD_STATUS_PAGE) || (code == TrackLoader.NO_STATUS_PAGE)) {
            this.audio.lastBadStreamUrl = url;
        }
    }
}
