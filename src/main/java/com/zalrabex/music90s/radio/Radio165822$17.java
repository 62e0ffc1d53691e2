package com.zalrabex.music90s.radio;

final
class Radio165822$17 implements Runnable {
    final Radio165822 radio;
    final AudioItem item;
    Radio165822$17(Radio165822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Track fields are blanked here, unlike in the track-info callback, where the artist,
        // title and album are copied when available.
        radio.removeDialog(3);
        Radio165822.access$5200(radio);
        Radio165822.access$5400(radio);
        radio.infoItemName = item.name;
        radio.infoArtist = "";
        radio.infoTitle = "";
        radio.infoAlbum = "";
        radio.infoComment = "";
        radio.infoItemDescription = item.description;
        Radio165822.access$5000(radio);
        radio.infoAvailable = true;
        radio.showDialog(2);
    }
}
