/*
 * Forwards one stream info resolve to the owner. Success calls showTrackInfoDialog with the
 * captured track and metadata, and an error can only write lastBadHtml, never a dialog or toast.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Resolve callback bound to one track; received metadata opens that track's info dialog.
 */
final class Shoutcastradio_1594229441_cc85328d38_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    final Shoutcastradio_1594229441_cc85328d38 owner;
    /**
     * Fixed at construction and paired with every resolved result.
     */
    final AudioItem track;

    Shoutcastradio_1594229441_cc85328d38_TrackInfoResolveListener(Shoutcastradio_1594229441_cc85328d38 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResolved(TrackMetadata metadata) {
        this.owner.showTrackInfoDialog(this.track, metadata);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only codes -3 and -1 record the url in lastBadHtml; other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            // Replaces any value left by an earlier error.
            this.owner.lastBadHtml = url;
        }
    }
}
