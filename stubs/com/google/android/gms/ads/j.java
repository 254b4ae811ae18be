package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial ad, under the name the app calls: no ad service is
 * reachable here, so every load reports "no fill" (code 3) to the listener and nothing is ever
 * loaded or shown. g sets the unit id, e the listener, d loads, b is loaded, c is loading, j shows.
 */
public class j {
    private static final int ERROR_CODE_NO_FILL = 3;

    private c_2 listener;

    public j(Context context) {
    }

    public void g(String adUnitId) {
    }

    public void e(c_2 listener) {
        this.listener = listener;
    }

    public void d(e_2 request) {
        if (listener != null) {
            listener.g(ERROR_CODE_NO_FILL);
        }
    }

    public boolean b() {
        return false;
    }

    public boolean c() {
        return false;
    }

    public void j() {
    }
}
