package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594229340_20202411ac$17
    implements Runnable
{

    final Shoutcastradio_1594229340_20202411ac this$0;
    final AudioItem val$item;

    Shoutcastradio_1594229340_20202411ac$17(Shoutcastradio_1594229340_20202411ac shoutcastradio_1594229340_20202411ac, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1594229340_20202411ac;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as a null lookup result: title and description from the item,
        // every other field empty.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
