package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232582_d3c3499c86$16 implements TrackInfoCallback {
    final /* synthetic */ Shoutcastradio_1594232582_d3c3499c86 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1594232582_d3c3499c86$16(Shoutcastradio_1594232582_d3c3499c86 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the results are shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year to empty strings rather than null. Title and
        // description always come from the item.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
