package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226973_d335e792e8$15 implements StreamInfoTask.ResolveListener
{
    final Shoutcastradio_1594226973_d335e792e8 this$0;
    final AudioItem val$item;

    Shoutcastradio_1594226973_d335e792e8$15(final Shoutcastradio_1594226973_d335e792e8 activity, final AudioItem val$item) {
        super();
        this.this$0 = activity;
        this.val$item = val$item;
    }

    @Override
    public final void onResolved(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml. Other codes are
        // ignored, and the track info is not shown.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
