package com.torronex.tube.video.downloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar: the part from the left edge up to currentProgress / maxProgress of the
 * width is filled.
 */
public class ProgressLayout extends View {

    private final Paint paint = new Paint();
    /**
     * The defaults, 0 of 100, draw an empty bar.
     */
    private int maxProgress = 100;
    private int currentProgress = 0;

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#2196F3"));
    }

    /**
     * The bar never advances by itself: its callers turn auto progress off and set the progress.
     */
    public void setAutoProgress(boolean autoProgress) {
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero or negative maximum draws nothing. Progress above the maximum fills the whole
        // width. Example: width 400 with 30 of 120 fills 100 px.
        if (maxProgress > 0)
            canvas.drawRect(0, 0, getWidth() * Math.min(currentProgress, maxProgress) / (float) maxProgress, getHeight(), paint);
    }
}
