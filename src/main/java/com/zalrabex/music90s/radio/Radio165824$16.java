/*
 * Track-info callback: it removes dialog 3, clears the task and pending item, sets the title and
 * description from the audio item, takes artist, album and year from the info, and then shows
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165824$16 implements TrackInfoCallback
{
	final Radio165824 radio;
	final AudioItem audioItem;
	
	Radio165824$16(Radio165824 radio, AudioItem audioItem)
	{
	    this.radio = radio;
	    this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
	    radio.removeDialog(3);
	    Radio165824.clearTrackInfoTask(radio);
	    radio.trackInfoTitle = audioItem.title;
	    // A null info blanks artist, album and year instead of keeping earlier values.
	    if (info != null)
	    {
	        radio.trackInfoArtist = info.artist;
	        radio.trackInfoAlbum = info.album;
	        radio.trackInfoYear = info.year;
	    }
	    else
	    {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = audioItem.description;
	    Radio165824.resetTrackInfoScroll(radio);
	    radio.showingTrackInfo = true;
	    Radio165824.clearPendingTrackInfoItem(radio);
	    radio.showDialog(2);
	}
}
