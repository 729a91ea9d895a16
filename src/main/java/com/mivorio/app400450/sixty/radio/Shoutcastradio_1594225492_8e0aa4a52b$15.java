package com.mivorio.app400450.sixty.radio;

/**
 * Resolve callback for one audio item. A resolved stream passes its metadata to the activity, and
 * an error may keep the response text.
 */
final class Shoutcastradio_1594225492_8e0aa4a52b$15
    implements StreamInfoTask.ResolveListener
{

    final Shoutcastradio_1594225492_8e0aa4a52b this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onResolved(TrackMetadata trackmetadata)
    {
        Shoutcastradio_1594225492_8e0aa4a52b.access$3100(this$0, val$audioItem, trackmetadata);
    }

    @Override
    public final void onResolveError(String s, int i)
    {
        // Keep the response only for error codes -3 and -1.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Shoutcastradio_1594225492_8e0aa4a52b$15(Shoutcastradio_1594225492_8e0aa4a52b activity, AudioItem audioItem)
    {
        this$0 = activity;
        val$audioItem = audioItem;
    }
}
