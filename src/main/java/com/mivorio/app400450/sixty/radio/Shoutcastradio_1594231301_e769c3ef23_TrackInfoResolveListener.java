/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem captured at construction. A
 * success calls the activity's showTrackInfo with that item, while an error opens nothing and at
 * most stores the returned text in lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Forwards resolved metadata for one audio item to the activity.
 */
final class Shoutcastradio_1594231301_e769c3ef23_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    final Shoutcastradio_1594231301_e769c3ef23 activity;
    private final AudioItem item;

    Shoutcastradio_1594231301_e769c3ef23_TrackInfoResolveListener(Shoutcastradio_1594231301_e769c3ef23 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata metadata) {
        // The captured item is passed, not one read from the activity when the callback fires.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String output, int byteCount) {
        // The output is kept only for codes -3 and -1. Any other error code is dropped with no
        // effect.
        if (byteCount == -3 || byteCount == -1) {
            this.activity.lastBadHtml = output;
        }
    }
}
