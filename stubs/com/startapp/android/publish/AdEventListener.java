// Stand-in for the StartApp SDK AdEventListener; the stand-in ads never call it.
package com.startapp.android.publish;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
