/*
 * Runnable that shows dialog 2 for its item when no lookup data is used, filling the same
 * trackInfo fields as the callback path.
 */
package com.zalrabex.music90s.radio;

final class Radio165834$17
        implements Runnable
    {
        final Radio165834 radio;
        
        final AudioItem item;

        Radio165834$17(Radio165834 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;  
          
        }

        
        /**
         * Same steps as the loaded callback but without track data. Only title and description
         * come from the item; the other fields are cleared.
         */
        public final void run()
        {
            radio.removeDialog(3);
            Radio165834.clearTrackInfoTask(radio);
            // Here the pending item is cleared before the fields are assigned, whereas
            // Radio165834$16 clears it after setting showingTrackInfo.
            Radio165834.clearPendingTrackInfoItem(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Scroll is reset and showingTrackInfo set only after every field holds this item's
            // values, so dialog 2 opens on a complete set.
            Radio165834.resetTrackInfoScroll(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
