/*
 * Button that applies a custom typeface from its layout attributes. Only the constructors that
 * receive attributes apply the font.
 */
package com.torronex.tube.video.downloader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends android.widget.Button{
    public CustomButton(Context context) {
        // With no attributes, the platform's default typeface stays.
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.applyFont(this, context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomFontHelper.applyFont(this, context, attrs);
    }
}
