package com.zalrabex.music90s.radio;

/**
 * Forwards search results for one item to its Radio77444 instance.
 */
final class Radio77444ResultListener
implements TrackSearch.ResultListener {
    final Radio77444 radio;
    final AudioItem item;

    Radio77444ResultListener(Radio77444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio77444.access$3100(this.radio, this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only messages with codes -3 and -1 are kept. All other codes are ignored.
        if (code == -3 || code == -1)
            this.radio.lastResultMessage = message;
    }
}
