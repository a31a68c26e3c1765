// Stand-in for the Facebook Audience Network NativeAdView (its layout types).
package com.facebook.ads;

public class NativeAdView {
    public enum Type { HEIGHT_300 }
}
