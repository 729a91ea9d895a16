package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225922_6928309611$16 implements TrackInfoCallback {
    final /* synthetic */ Shoutcastradio_1594225922_6928309611 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1594225922_6928309611$16(final Shoutcastradio_1594225922_6928309611 aInstance, final AudioItem audioitem) {
        this.this$0 = aInstance;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields must be set before this call so the form shows them.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
