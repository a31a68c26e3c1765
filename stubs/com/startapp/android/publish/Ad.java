// Stand-in for the StartApp SDK Ad type.
package com.startapp.android.publish;

public class Ad {
}
