package com.mivorio.app400450.sixty.radio;

/**
 * Shows the track info dialog with only the item's title and description after closing dialog 3.
 */
final class Shoutcastradio_1594225492_8e0aa4a52b$17
    implements Runnable
{

    final Shoutcastradio_1594225492_8e0aa4a52b this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        // The other fields are cleared so nothing from a previously shown item remains in the
        // dialog.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1594225492_8e0aa4a52b$17(Shoutcastradio_1594225492_8e0aa4a52b activity, AudioItem audioItem)
    {
        this$0 = activity;
        val$audioItem = audioItem;
    }
}
