package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233292_ea78669e7f$17 implements Runnable {
    final Shoutcastradio_1594233292_ea78669e7f this$0;
    final AudioItem val$item;

    Shoutcastradio_1594233292_ea78669e7f$17(Shoutcastradio_1594233292_ea78669e7f this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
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
