/*
 * TextView that applies a custom font and always reports itself as focused, forwarding focus
 * changes to the base class only when focus is gained.
 */
package com.torronex.tube.video.downloader.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font is skipped in the layout editor's preview mode.
        if (!isInEditMode()) {
            CustomFontHelper.applyFont(this, context, attrs);
        }
    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus is not passed on, so the view behaves as if it stays focused.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
    @Override
    public boolean isFocused() {
        // Always reports focused, whatever its real focus state.
        return true;
    }
}
