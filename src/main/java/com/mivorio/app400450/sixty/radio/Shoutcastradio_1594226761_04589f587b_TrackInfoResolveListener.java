/*
 * Links a StreamInfoTask lookup back to Shoutcastradio_1594226761_04589f587b. On success,
 * showTrackInfo is called with the stored AudioItem; on failure, the error HTML may be kept in
 * lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Passes resolved metadata to the activity for the track captured when this listener was made.
 */
final class Shoutcastradio_1594226761_04589f587b_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    final Shoutcastradio_1594226761_04589f587b activity;
    /**
     * The track the lookup was started for, paired with the metadata in onResolved.
     */
    final AudioItem aItem;

    Shoutcastradio_1594226761_04589f587b_TrackInfoResolveListener(Shoutcastradio_1594226761_04589f587b ui, AudioItem track) {
        this.activity = ui;
        this.aItem = track;
    }

    @Override
    public final void onResolved(TrackMetadata meta) {
        this.activity.showTrackInfo(this.aItem, meta);
    }

    @Override
    public final void onError(String html, int err) {
        // Only err values -3 and -1 keep the html on the activity; other errors are dropped.
        if (err == -3 || err == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
