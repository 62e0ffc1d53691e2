package com.zalrabex.music90s.radio;

final class Radio81524$15 implements StreamInfoTask2.LoadListener {
    final Radio81524 owner;
    final AudioItem item;

    Radio81524$15(final Radio81524 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 result) {
        // Each result is forwarded to the owner together with the item this listener was created
        // for.
        Radio81524.showLiveTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // keep the text reported with the error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            // Only the text for codes -3 and -1 is kept. Other status reports leave the owner's
            // lastBadHtml unchanged.
            owner.lastBadHtml = html;
        }
    }
}
