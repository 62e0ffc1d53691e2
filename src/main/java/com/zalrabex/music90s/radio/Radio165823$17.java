/*
 * Runnable that shows dialog 2 for an item with no fetched track info: title and description come
 * from the item and every other track field is blanked.
 */
package com.zalrabex.music90s.radio;

final class Radio165823$17 implements Runnable {
	final Radio165823 radio;
    final AudioItem item;

    Radio165823$17(Radio165823 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        Radio165823.clearTrackInfoTask(radio);
        Radio165823.clearPendingTrackInfoItem(radio);
        // The fields are filled before showDialog(2) so the dialog reads this item's values.
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio165823.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
