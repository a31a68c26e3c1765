// Small replacement for the Android support library's DefaultItemAnimator: this project's RecyclerView
// does not animate, so it holds nothing.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
