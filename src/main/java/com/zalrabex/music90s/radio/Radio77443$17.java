package com.zalrabex.music90s.radio;

final class Radio77443$17 implements Runnable
{
	final Radio77443 radio;
	final AudioItem item;
	Radio77443$17(Radio77443 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run()
	{
	      // Shows the dialog with only the item's title and description; artist, album, year and
	      // comment are blanked.
	      radio.removeDialog(3);
	      Radio77443.access$5200(radio);
	      Radio77443.access$5400(radio);

	      radio.trackInfoTitle = item.title;

	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";

	      radio.trackInfoShoutcast = "";
	      radio.trackInfoDescription = item.description;

	      Radio77443.access$5000(radio);
	      radio.showingTrackInfo = true;
	      radio.showDialog(2);		
	}
}
