package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request: it carries nothing, as no ad service is reachable here.
 * Built with {@code new AdRequest.Builder().build()}.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
