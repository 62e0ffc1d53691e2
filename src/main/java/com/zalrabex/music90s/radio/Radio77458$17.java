package com.zalrabex.music90s.radio;

/**
 * Opens the info dialog with only the item's title and description, without a track lookup.
 */
final class Radio77458$17 implements Runnable
{
        final Radio77458 radio;
        final AudioItem item;	
	
        Radio77458$17(final Radio77458 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
        	radio.removeDialog(3);

        	radio.clearInfoDialog();
       		// Unlike the TrackInfoCallback path, prepareInfoDialog runs here before the fields are
       		// filled.
       		radio.prepareInfoDialog();

  		radio.infoItemTitle = item.title;

        	{
           		radio.infoTitle = "";
           		radio.infoArtist = "";
           		radio.infoAlbum = "";
           		radio.infoExtra = "";
        	}

        	radio.infoItemDescription = item.description;
		radio.updateInfoDialog();
        	radio.infoDialogShown = true;
        	radio.showDialog(2);
	}
}
