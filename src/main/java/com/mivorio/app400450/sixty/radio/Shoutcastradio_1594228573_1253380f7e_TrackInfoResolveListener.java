/*
 * Passes the outcome of one stream info resolve back to the activity. Metadata goes to
 * showTrackInfo together with the item captured at construction, while an error can at most set
 * lastBadHtml and shows nothing.
 */
package com.mivorio.app400450.sixty.radio;

// Receives the result of resolving the stream info of an item.
final class Shoutcastradio_1594228573_1253380f7e_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    final /* synthetic */ Shoutcastradio_1594228573_1253380f7e outer;
    final /* synthetic */ AudioItem item;

    Shoutcastradio_1594228573_1253380f7e_TrackInfoResolveListener(Shoutcastradio_1594228573_1253380f7e activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is
        // ignored.
        if (i == -3 || i == -1) {
            // Overwrites any text kept from an earlier error.
            this.outer.lastBadHtml = str;
        }
    }
}
