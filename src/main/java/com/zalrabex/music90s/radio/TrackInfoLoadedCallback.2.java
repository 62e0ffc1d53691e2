package com.zalrabex.music90s.radio;

final class TrackInfoLoadedCallback
        implements TrackInfoCallback
    {

        final Radio165834 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio165834 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;  
        	
        }


        @Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            radio.removeDialog(3);
            radio.dropTrackInfoLoadedCallback();
            radio.trackInfoTitle = item.title;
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
            radio.saveTrackInfo();
            radio.showingTrackInfo = true;
            radio.clearTrackInfoHandler();
            radio.showDialog(2);
        }
    }
