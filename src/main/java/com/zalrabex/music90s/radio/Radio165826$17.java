/*
 * Opens dialog 2 for one item showing only its title and description, after dismissing dialog 3
 * and dropping the pending task and item.
 */
package com.zalrabex.music90s.radio;

final class Radio165826$17 implements Runnable {

    final Radio165826 owner;
    final AudioItem item;

    Radio165826$17(Radio165826 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void run() {
        owner.removeDialog(3);
        Radio165826.clearTrackInfoTask(owner);
        Radio165826.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // Empty strings, not null, match what the TrackInfo callback stores when it gets no info.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio165826.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
