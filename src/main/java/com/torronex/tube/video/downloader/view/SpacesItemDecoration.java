/*
 * Adds uniform spacing around RecyclerView items.
 */
package com.torronex.tube.video.downloader.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space=0;
    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Sides and bottom get spacing on every item. Top spacing goes only on the first, so gaps
        // between items stay one space wide.
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;

        // Add top margin only for the first item
        if(parent.getChildLayoutPosition(view) == 0) {
            outRect.top = space;
        }
    }
}
