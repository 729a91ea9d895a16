package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232582_d3c3499c86$17 implements Runnable {
    final /* synthetic */ Shoutcastradio_1594232582_d3c3499c86 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1594232582_d3c3499c86$17(Shoutcastradio_1594232582_d3c3499c86 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shows the item's own title and description with the other fields blanked.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
