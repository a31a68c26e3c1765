// Stand-in for the Facebook Audience Network NativeAd.
package com.facebook.ads;

public class NativeAd implements Ad {
    public enum MediaCacheFlag { ALL }
}
