/*
 * A RecyclerView that drops its adapter each time it is detached from a window, so a view no
 * longer on screen stops holding the adapter.
 */
package com.zalrabex.music90s.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing true to swapAdapter also removes and recycles the views currently shown before the
     * null adapter is set.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // clear the adapter
        swapAdapter(null, true);
    }
}
