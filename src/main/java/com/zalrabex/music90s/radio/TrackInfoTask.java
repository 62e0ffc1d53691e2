package com.zalrabex.music90s.radio;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. Stations keep one in a field so that they can cancel(true) it;
 * a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
