// Small working replacement for the Android support library's GridLayoutManager, written for this
// project's callers: the number of columns this project's RecyclerView lays its items out in.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        // The support class rejects spans below one.
        this.spanCount = spanCount;
    }
}
