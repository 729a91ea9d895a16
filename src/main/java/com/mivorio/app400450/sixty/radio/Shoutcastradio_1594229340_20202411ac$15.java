package com.mivorio.app400450.sixty.radio;

/**
 * Resolve callback bound to one AudioItem; a resolved result is passed on together with that item.
 */
final class Shoutcastradio_1594229340_20202411ac$15
    implements StreamInfoTask.ResolveListener
{

    final Shoutcastradio_1594229340_20202411ac this$0;
    final AudioItem val$item;

    Shoutcastradio_1594229340_20202411ac$15(Shoutcastradio_1594229340_20202411ac shoutcastradio_1594229340_20202411ac, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1594229340_20202411ac;
        val$item = audioitem;
    }

    @Override
    public final void onResolved(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml; every other code is ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
