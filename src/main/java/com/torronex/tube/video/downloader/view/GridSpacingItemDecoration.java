/*
 * Adds equal spacing around grid cells in a RecyclerView, after skipping a given number of header
 * positions that get no offsets.
 */
package com.torronex.tube.video.downloader.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int headerCount;
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerCount) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.headerCount = headerCount;
    }
    @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Headers, and views with no adapter position, come out negative here and get zero
        // offsets.
        int viewPosition = parent.getChildAdapterPosition(view) - headerCount;
        if(viewPosition >= 0){
            int column = viewPosition % spanCount;
            if (includeEdge) {
                // Splits the spacing so that every column gets the same total width and every gap
                // equals spacing. Example with 3 columns and spacing 12: left/right offsets are
                // 12/4, 8/8 and 4/12, so the outer edges are 12 and each inner gap is 4+8 = 12.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                // Only the first row gets top spacing; every row gets bottom spacing.
                if (viewPosition < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the outer sides get 0. Example with 3 columns and spacing 12:
                // left/right offsets are 0/8, 4/4 and 8/0, so each inner gap is 12.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // Every row except the first gets top spacing, which puts the gap only between
                // rows.
                if (viewPosition >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }else{
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }
}
