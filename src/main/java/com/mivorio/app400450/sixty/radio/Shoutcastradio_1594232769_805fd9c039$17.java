package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232769_805fd9c039$17
    implements Runnable {
    final Shoutcastradio_1594232769_805fd9c039 this$0;
    final AudioItem val$item;

    Shoutcastradio_1594232769_805fd9c039$17(Shoutcastradio_1594232769_805fd9c039 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Cleared so that nothing from a previously shown item remains in dialog 2.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
