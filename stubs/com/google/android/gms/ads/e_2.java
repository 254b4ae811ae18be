package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request, under the name the app calls: it carries nothing, as no
 * ad service is reachable here. Built with {@code new e_2.a().d()}.
 */
public class e_2 {
    public static class a {
        public e_2 d() {
            return new e_2();
        }
    }
}
