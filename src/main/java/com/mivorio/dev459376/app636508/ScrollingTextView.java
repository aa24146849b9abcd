package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view whose marquee keeps scrolling regardless of real focus. It always reports focus and
 * never passes a loss of focus on to TextView.
 */
public class ScrollingTextView extends TextView {

    /**
     * An scrolling TextView that can be used with the marquee feature.
     */
    public ScrollingTextView(Context context) {
        super(context);
    }

    /**
     * An scrolling TextView that can be used with the marquee feature.
     */
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An scrolling TextView that can be used with the marquee feature.
     */
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always claim the TextView is focused. This will start the Marquee scrolling.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Only pass focus changes on to TextView when this view gains the focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            // A lost focus is dropped, so TextView never stops the marquee because of it.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Only pass window focus changes on to TextView when the window gains the focus.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            // A lost window focus is likewise never seen by TextView.
            super.onWindowFocusChanged(focused);
        }
    }

}
