package com.zalrabex.music90s.radio;

final class TrackInfoShowRunnable
        implements Runnable
    {
        final Radio165834 radio;
        
        final AudioItem item;

        TrackInfoShowRunnable(Radio165834 radio, AudioItem audioitem) {
            this.radio = radio;
            this.item = audioitem;  
          
        }

        
        /**
         * Same steps as the loaded callback but without track data. Only title and description
         * come from the item; the other fields are cleared.
         */
        public final void run()
        {
            radio.removeDialog(3);
            radio.dropTrackInfoLoadedCallback();
            radio.clearTrackInfoHandler();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.saveTrackInfo();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
