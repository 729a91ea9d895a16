/*
 * Listens for the outcome of a StreamInfoTask for one AudioItem fixed at construction. Failure
 * never shows anything to the user; for two error codes the response is stored on the owner, and
 * any other code leaves the owner untouched.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Passes a resolved track to showTrackInfo for the captured item.
 */
final class Shoutcastradio_1594232103_a6274a94f2_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
	final AudioItem item;

	Shoutcastradio_1594232103_a6274a94f2_TrackInfoResolveListener(
            Shoutcastradio_1594232103_a6274a94f2 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackMetadata metadata)
    {
        // The metadata goes on unchanged, paired with the captured item.
        owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response in lastBadHtml. Other errors are dropped.
        if(code == -3 || code == -1)
            owner.lastBadHtml = response;
    }

	final Shoutcastradio_1594232103_a6274a94f2 owner;

}
