/*
 * Receives the outcome of one stream info lookup for a single AudioItem. A resolved TrackMetadata
 * is passed with that item to the activity's showTrackInfo, while an error can only change
 * lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226973_d335e792e8_TrackInfoResolveListener implements StreamInfoTask.ResolveListener
{
    final Shoutcastradio_1594226973_d335e792e8 activity;
    /**
     * Fixed at construction, so the metadata is always paired with the item this listener was made
     * for.
     */
    final AudioItem item;

    Shoutcastradio_1594226973_d335e792e8_TrackInfoResolveListener(final Shoutcastradio_1594226973_d335e792e8 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml. Other codes are
        // ignored, and the track info is not shown.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
