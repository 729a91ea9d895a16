package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226973_d335e792e8$16 implements TrackInfoCallback
{
    final Shoutcastradio_1594226973_d335e792e8 this$0;
    final AudioItem val$item;

    Shoutcastradio_1594226973_d335e792e8$16(final Shoutcastradio_1594226973_d335e792e8 activity, final AudioItem val$item) {
        super();
        this.this$0 = activity;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTaskRef = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier item never
        // carry over. Title and description always come from val$item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
