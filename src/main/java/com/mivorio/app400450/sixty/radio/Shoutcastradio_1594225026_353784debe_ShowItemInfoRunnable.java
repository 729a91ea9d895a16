package com.mivorio.app400450.sixty.radio;

/**
 * Like the track info callback, but without metadata. Artist, album, year and the shoutcast field
 * are always left blank.
 */
final class Shoutcastradio_1594225026_353784debe_ShowItemInfoRunnable implements Runnable
{
	final Shoutcastradio_1594225026_353784debe owner;
	final AudioItem item;
	Shoutcastradio_1594225026_353784debe_ShowItemInfoRunnable(Shoutcastradio_1594225026_353784debe owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void run()
    {
		owner.removeDialog(3);
		owner.deletePreviousCoverImage();
		owner.hideProgressIndicator();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.loadCoverImageAsync();
		owner.showInfoDialog = true;
		owner.showDialog(2);
    }
}
