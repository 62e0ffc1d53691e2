/*
 * Runnable that removes dialog 3, clears the pending task and item, and fills the track info
 * fields with only the item's title and description, blanking the rest.
 */
package com.zalrabex.music90s.radio;

final class Radio112560$17
	implements Runnable
{
	final Radio112560 radio;
	final AudioItem item;
	
	Radio112560$17 (Radio112560 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run ()
	{
		radio.removeDialog (3);
		
		Radio112560.clearTrackInfoTask (radio);
		Radio112560.clearPendingTrackInfoItem (radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112560.resetTrackInfoScroll (radio);
		radio.showingTrackInfo = true;
		// Dialog 2 is shown last, after every field is set.
		radio.showDialog (2);
	}
	
}
