/*
 * Shows dialog 2 for one audio item without lookup data: it closes dialog 3, clears the pending
 * task and item, and fills in only the title and description.
 */
package com.zalrabex.music90s.radio;

final class Radio112562$17 implements Runnable {

    final Radio112562 owner;

    final AudioItem item;

    Radio112562$17(Radio112562 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio112562.clearTrackInfoTask(this.owner);
        Radio112562.clearPendingTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Every field is set before showDialog(2), which comes last so they are all in place when
        // the dialog opens.
        Radio112562.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
