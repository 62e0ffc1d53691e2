/*
 * When track info arrives, closes dialog 3, clears the running task, fills the radio's info fields
 * from the item and the TrackInfo, then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77441$16 implements TrackInfoCallback {
    Radio77441$16(Radio77441 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio77441.clearTrackInfoTask(this.radio);
        this.radio.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier item do not carry over.
        if(info != null){
            this.radio.infoArtist = info.artist;
            this.radio.infoAlbum = info.album;
            this.radio.infoYear = info.year;
        }else{
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        // The scroll position is reset and the flag is set before the pending item is cleared and the dialog shown.
        Radio77441.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio77441.clearPendingTrackInfoItem(this.radio);
        this.radio.showDialog(2);
    }

    private final Radio77441 radio;
    private final AudioItem item ;
}
