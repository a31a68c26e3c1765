// Small replacement for the Android support library's @NonNull annotation (marker only), written for this project's callers.
package android.support.annotation;

public @interface NonNull {
}
