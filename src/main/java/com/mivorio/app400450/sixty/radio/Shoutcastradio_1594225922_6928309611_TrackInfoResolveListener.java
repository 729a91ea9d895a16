/*
 * Listener tied to one activity and AudioItem. onResolved forwards the captured item and metadata
 * to showTrackInfoDialog, and onError writes at most lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225922_6928309611_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    /**
     * Final fields set once by the constructor; the item is the one every callback of this
     * listener refers to.
     */
    final Shoutcastradio_1594225922_6928309611 activity;
    final AudioItem item;

    Shoutcastradio_1594225922_6928309611_TrackInfoResolveListener(final Shoutcastradio_1594225922_6928309611 aInstance, final AudioItem audioItem) {
        this.activity = aInstance;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata trackmetadata) {
        // Passes on the item captured when this listener was created.
        this.activity.showTrackInfoDialog(this.item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 keep the returned text in lastBadHtml. Every other code is ignored.
        if (i == -3) {
            this.activity.lastBadHtml = s;
            return;
        }
        if (i == -1) {
            this.activity.lastBadHtml = s;
            return;
        } else {
            // Any other code returns without touching the activity, so an earlier lastBadHtml
            // survives.
            return;
        }
    }
}
