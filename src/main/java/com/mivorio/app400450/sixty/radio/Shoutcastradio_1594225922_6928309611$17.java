package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225922_6928309611$17 implements Runnable {
    final /* synthetic */ Shoutcastradio_1594225922_6928309611 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1594225922_6928309611$17(final Shoutcastradio_1594225922_6928309611 aInstance, final AudioItem audioitem) {
        this.this$0 = aInstance;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
