package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232582_d3c3499c86$15 implements MetadataFetcher.Listener {
    final /* synthetic */ Shoutcastradio_1594232582_d3c3499c86 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1594232582_d3c3499c86$15(Shoutcastradio_1594232582_d3c3499c86 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override // MetadataFetcher.Listener
    public final void onMetadata(TrackMetadata metaData) {
        // Forwards the captured item together with the fetched metadata.
        Shoutcastradio_1594232582_d3c3499c86.access$3100(this.this$0, this.val$item, metaData);
    }

    @Override // MetadataFetcher.Listener
    public final void onRawResponse(String rawHTML, int statusCode) {
        // Only status codes -3 and -1 keep the raw response. Other codes leave lastBadHtml as it
        // was.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = rawHTML;
        }
    }
}
