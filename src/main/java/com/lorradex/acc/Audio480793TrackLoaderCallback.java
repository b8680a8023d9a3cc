package com.lorradex.acc;

/**
 * Receives the result of loading one track's data for the item it was created with.
 */
final class Audio480793TrackLoaderCallback implements TrackLoader.Callback {

    final Audio480793 owner;
    final AudioItem item;

    Audio480793TrackLoaderCallback(final Audio480793 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final ItemResult trackData) {
        owner.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError(final String badHtml, final int responseCode) {
        switch (responseCode) {
            // Only response codes -3 and -1 keep the returned HTML on the owner; every other code
            // is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
        }
    }
}
