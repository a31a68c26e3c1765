// Small working replacement for the Android support library's DrawerLayout, written for this project's
// callers: a FrameLayout whose children with a start/left or end/right layout_gravity are drawers, hidden
// until opened and shown over the content while open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows and hides drawer children by visibility alone, with no sliding, swipe gesture or scrim.
 * The listener has only open and close callbacks, where the library's also has slide and state
 * callbacks.
 */
public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeDrawers();
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void openDrawer(int gravity) {
        // A gravity with no matching drawer is ignored here, while the library throws
        // IllegalArgumentException.
        View drawer = findDrawer(gravity);
        if (drawer != null && drawer.getVisibility() != VISIBLE) {
            drawer.setVisibility(VISIBLE);
            drawer.bringToFront();
            if (listener != null) {
                listener.onDrawerOpened(drawer);
            }
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null && drawer.getVisibility() == VISIBLE) {
            drawer.setVisibility(GONE);
            if (listener != null) {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    public void closeDrawers() {
        closeDrawer(Gravity.LEFT);
        closeDrawer(Gravity.RIGHT);
    }

    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            int childGravity = ((LayoutParams) getChildAt(i).getLayoutParams()).gravity;
            if (childGravity != LayoutParams.UNSPECIFIED_GRAVITY && side
                    == (Gravity.getAbsoluteGravity(childGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK)) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
