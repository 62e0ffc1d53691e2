/*
 * Fallback that shows dialog 2 with only the audio item's title and description, after removing
 * dialog 3 and clearing the task and pending item. Artist, album, year and shoutcast are blanked,
 * so no values from an earlier track remain.
 */
package com.zalrabex.music90s.radio;

final class Radio165824$17 implements Runnable
{
	final Radio165824 radio;
	final AudioItem audioItem;
	
	Radio165824$17(Radio165824 radio, AudioItem audioItem)
	{
	    this.radio = radio;
	    this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
	    radio.removeDialog(3);
	    Radio165824.clearTrackInfoTask(radio);
	    Radio165824.clearPendingTrackInfoItem(radio);
	    radio.trackInfoTitle = audioItem.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = audioItem.description;
	    Radio165824.resetTrackInfoScroll(radio);
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	}
}
