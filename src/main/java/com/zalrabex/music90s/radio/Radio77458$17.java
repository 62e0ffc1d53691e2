/*
 * Opens track-info dialog 2 using only the item's own title and description, after removing dialog
 * 3 and clearing the pending task and item.
 */
package com.zalrabex.music90s.radio;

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

        	Radio77458.clearTrackInfoTask(radio);
       		// Unlike the TrackInfoCallback path, clearPendingTrackInfoItem runs here before the fields are
       		// filled.
       		Radio77458.clearPendingTrackInfoItem(radio);

  		radio.trackInfoTitle = item.title;

        	{
           		// Emptied so values from an item shown earlier don't appear in this dialog.
           		radio.trackInfoYear = "";
           		radio.trackInfoArtist = "";
           		radio.trackInfoAlbum = "";
           		radio.trackInfoShoutcast = "";
        	}

        	radio.trackInfoDescription = item.description;
		// The scroll is reset and the showing flag set before showDialog, in the same order as the
		// TrackInfoCallback path.
		Radio77458.resetTrackInfoScroll(radio);
        	radio.trackInfoShowing = true;
        	radio.showDialog(2);
	}
}
