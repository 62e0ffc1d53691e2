/*
 * TextView whose isFocused always returns true, so TextView logic that checks focus, such as
 * running an ellipsize marquee, behaves as if the view had focus.
 */
package com.zalrabex.music90s.radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect) {
        // Make sure we always think we're focused
        if (focused)
          super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Loss of window focus is likewise withheld, and only gaining it reaches TextView.
        if (focused)
          super.onWindowFocusChanged(focused);
    }
}
