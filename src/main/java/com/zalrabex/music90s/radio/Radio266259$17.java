/*
 * Runnable that opens dialog 2 for an item without looked-up details. It closes dialog 3 and
 * clears the lookup task and pending item. It then fills the title and description from the item
 * and blanks the artist, album, year and shoutcast fields.
 */
package com.zalrabex.music90s.radio;

final class Radio266259$17 implements Runnable
{
    final Radio266259 radio;
    final AudioItem item;

    @Override
    final public void run() {
        this.radio.removeDialog(3);
        Radio266259.clearTrackInfoTask(this.radio);
        Radio266259.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio266259.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    Radio266259$17(final Radio266259 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
}
