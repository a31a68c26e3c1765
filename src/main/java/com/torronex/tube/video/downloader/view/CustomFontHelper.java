/*
 * Resolves the font named by a view's appFont attribute and applies it through FontCache, using
 * roboto_light.ttf when no name is given.
 */
package com.torronex.tube.video.downloader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torronex.tube.video.downloader.R;

public class CustomFontHelper {
    public static void applyFont(final TextView target, final Context context, final AttributeSet attrs) {
        // Reads the first entry of the appFont styleable. The TypedArray is recycled only after
        // the font has been applied.
        final TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.appFont);
        final String customFont = typedArray.getString(0);
        applyFont(target, customFont, context);
        typedArray.recycle();
    }
    public static void applyFont(final TextView target, final String customFont, Context context) {
        if(customFont==null){
            Typeface typeface = FontCache.getTypeface("roboto_light.ttf", context);
            // If the asset cannot be loaded, FontCache returns null and the view keeps its current
            // typeface.
            if(typeface != null) target.setTypeface(typeface);
            return;
        }
        Typeface typeface = FontCache.getTypeface(customFont, context);
        if(typeface != null) target.setTypeface(typeface);
    }
}
