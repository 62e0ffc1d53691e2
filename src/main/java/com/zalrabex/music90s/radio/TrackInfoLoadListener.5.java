package com.zalrabex.music90s.radio;

final class TrackInfoLoadListener implements StreamInfoTask2.LoadListener
{
    final Radio77463 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio77463 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo)
    {
        Radio77463.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int statusCode)
    {
        // Only status codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
