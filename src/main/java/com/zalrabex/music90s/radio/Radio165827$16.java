package com.zalrabex.music90s.radio;

/**
 * Shows the track info dialog for an item once its info arrives.
 */
final class Radio165827$16
    implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio165827.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165827.resetTrackInfoScroll(radio);
        // Set before showDialog(2) so the dialog is marked showing when it opens.
        radio.trackInfoShowing = true;
        Radio165827.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }

    Radio165827$16(Radio165827 radio165827, AudioItem audioitem) {
        radio = radio165827;
        item = audioitem;
    }
    
    final Radio165827 radio;
    final AudioItem item;
}
