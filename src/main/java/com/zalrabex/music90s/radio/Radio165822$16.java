/*
 * Callback that, when track info arrives, removes dialog 3, clears the pending task and item,
 * fills the radio's track-info fields from the AudioItem and from the result, and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final
class Radio165822$16 implements TrackInfoCallback {
    final Radio165822 radio;
    final AudioItem item;
    Radio165822$16(Radio165822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo curTrackInfo) {
        radio.removeDialog(3);
        Radio165822.clearTrackInfoTask(radio);
        // The title and description always come from the AudioItem; only the artist, year and
        // album depend on the callback result.
        radio.trackInfoTitle = item.title;

        // With no track info the fields are blanked, so the dialog still shows the item title and
        // description.
        if (null != curTrackInfo) {
            radio.trackInfoArtist = curTrackInfo.artist;
            radio.trackInfoYear = curTrackInfo.year;
            radio.trackInfoAlbum = curTrackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }

        // The shoutcast field is blanked on both paths, so no value from an earlier item carries
        // over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165822.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio165822.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
