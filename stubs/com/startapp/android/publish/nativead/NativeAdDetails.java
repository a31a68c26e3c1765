// Stand-in for the StartApp SDK NativeAdDetails (never produced by the stand-in native ad).
package com.startapp.android.publish.nativead;

import android.content.Context;

public class NativeAdDetails {
    public String getImageUrl() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public float getRating() {
        return 0;
    }

    public void sendImpression(Context context) {
    }

    public void sendClick(Context context) {
    }
}
