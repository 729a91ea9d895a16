package com.mivorio.app400450.sixty.radio;

/**
 * Callback bound to the activity and the AudioItem being resolved.
 */
final class Shoutcastradio_1594228332_ea62761dfe_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {

    final /* synthetic */ Shoutcastradio_1594228332_ea62761dfe this$0;
    final /* synthetic */ AudioItem val$a;

    Shoutcastradio_1594228332_ea62761dfe_TrackInfoResolveListener(Shoutcastradio_1594228332_ea62761dfe shoutcastradio_1594228332_ea62761dfe, AudioItem audioitem) {
        this$0 = shoutcastradio_1594228332_ea62761dfe;
        val$a = audioitem;
    }

    @Override
    public final void onResolved(TrackMetadata audiometadata) {
        // Passes the resolved metadata along with the captured AudioItem.
        this$0.showTrackInfo(val$a, audiometadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the failing URL in lastBadUrl; every other code is ignored.
        switch(i) {
            case -3: 
            case -1: 
                this$0.lastBadUrl = s;
                break;

            default:
                return;
        }
    }
}
