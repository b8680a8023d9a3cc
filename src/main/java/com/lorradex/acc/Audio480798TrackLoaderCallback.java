package com.lorradex.acc;

/**
 * Receives the result of loading one track's data for the item it was created with.
 */
final class Audio480798TrackLoaderCallback implements TrackLoader.Callback {

    final Audio480798 owner;
    final AudioItem item;

    Audio480798TrackLoaderCallback(final Audio480798 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final ItemResult trackData) {
        owner.showTrackInfoDialog(item, trackData);
    }

    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            // Only a page that is not a status page marks the stream on the owner; every other code
            // is ignored.
            case TrackLoader.BAD_STATUS_PAGE:
            case TrackLoader.NO_STATUS_PAGE:
                owner.lastBadStreamUrl = url;
        }
    }
}
