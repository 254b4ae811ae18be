package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener, under the name the app calls: no ad service is reachable
 * here. Each callback does nothing unless overridden: f closed, g(code) failed to load, j left the
 * application, k loaded, l opened.
 */
public abstract class c_2 {
    public void f() {
    }

    public void g(int errorCode) {
    }

    public void j() {
    }

    public void k() {
    }

    public void l() {
    }
}
