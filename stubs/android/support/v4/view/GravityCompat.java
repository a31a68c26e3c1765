// Small replacement for the Android support library's GravityCompat, written for this project's callers.
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;
}
