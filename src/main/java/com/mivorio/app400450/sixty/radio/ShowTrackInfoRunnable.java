package com.mivorio.app400450.sixty.radio;

/**
 * Shows the track info dialog from the item alone. Artist, album and year are always blank here.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final /* synthetic */ Shoutcastradio_1594228332_ea62761dfe this$0;
    final /* synthetic */ AudioItem val$a;

    ShowTrackInfoRunnable(Shoutcastradio_1594228332_ea62761dfe shoutcastradio_1594228332_ea62761dfe, AudioItem audioitem) {
        this$0 = shoutcastradio_1594228332_ea62761dfe;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
