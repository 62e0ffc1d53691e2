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
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio165822.access$5200(radio);
        radio.infoItemName = item.name;

        // With no track info the fields are blanked, so the dialog still shows the item name and
        // description.
        if (null != curTrackInfo) {
            radio.infoArtist = curTrackInfo.artist;
            radio.infoTitle = curTrackInfo.title;
            radio.infoAlbum = curTrackInfo.album;
        } else {
            radio.infoArtist = "";
            radio.infoTitle = "";
            radio.infoAlbum = "";
        }

        radio.infoComment = "";
        radio.infoItemDescription = item.description;
        Radio165822.access$5000(radio);
        // Set before showDialog so the dialog is built with the fields filled.
        radio.infoAvailable = true;
        Radio165822.access$5400(radio);
        radio.showDialog(2);
    }
}
