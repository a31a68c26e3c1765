// Stand-in for the StartApp SDK entry point: initialises nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String developerId, String appId, boolean returnAds) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}
