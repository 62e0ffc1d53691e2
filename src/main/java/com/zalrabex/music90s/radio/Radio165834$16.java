/*
 * Track-info callback for one item: it closes dialog 3, clears the task, fills the radio's
 * trackInfo fields from the item and the lookup result, then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165834$16
        implements TrackInfoCallback
    {

        final Radio165834 radio;
        final AudioItem item;

        Radio165834$16(Radio165834 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;  
        	
        }


        @Override
		public final void onTrackInfo(TrackInfo trackInfo)
        {
            radio.removeDialog(3);
            Radio165834.clearTrackInfoTask(radio);
            radio.trackInfoTitle = item.title;
            // A null trackInfo blanks artist, album and year to empty strings instead of leaving
            // old values.
            if(trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio165834.resetTrackInfoScroll(radio);
            radio.showingTrackInfo = true;
            // The pending item is cleared only after showingTrackInfo is set, just before dialog 2
            // opens.
            Radio165834.clearPendingTrackInfoItem(radio);
            radio.showDialog(2);
        }
    }
