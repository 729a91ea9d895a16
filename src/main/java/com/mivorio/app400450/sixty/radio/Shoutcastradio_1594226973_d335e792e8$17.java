package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226973_d335e792e8$17 implements Runnable
{
    final Shoutcastradio_1594226973_d335e792e8 this$0;
    final AudioItem val$item;

    Shoutcastradio_1594226973_d335e792e8$17(final Shoutcastradio_1594226973_d335e792e8 activity, final AudioItem val$item) {
        super();
        this.this$0 = activity;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // The same dialog-2 setup as the lookup callback, but only title and description are
        // filled; the other fields are set blank.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTaskRef = null;
        this.this$0.trackInfoItem = null;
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
