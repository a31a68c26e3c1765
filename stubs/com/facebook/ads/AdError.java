// Stand-in for the Facebook Audience Network AdError.
package com.facebook.ads;

public class AdError {
    /**
     * Always null here, unlike the real AdError, which returns a message.
     */
    public String getErrorMessage() {
        return null;
    }
}
