/*
 * Writes each ad callback it overrides to the info log under a single tag and does nothing else.
 */
package fm.webradio.mobile.android.util;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * Ad listener that logs every ad event.
 */
public class LogAdListener extends AdListener {
	
	@Override
	public void onAdClosed() {
		Log.i("== LogAdListener - ", "=== onAdClosed()");
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
        // Codes 0 to 3 get a readable label. Any other code leaves the label empty and is logged
        // as onAdFailedToLoad().
        String errorReason = "";
        switch(errorCode) {
            case 0:
                errorReason = "Internal error";
                break;
            case 1:
                errorReason = "Invalid request";
                break;
            case 2:
                errorReason = "Network Error";
                break;
            case 3:
                errorReason = "No fill";
                break;
        }
        // Example: code 3 logs "=== onAdFailedToLoad() => onAdFailedToLoad(No fill)".
        String logMessage = String.format("onAdFailedToLoad(%s)", errorReason);
		Log.i("== LogAdListener - ", "=== onAdFailedToLoad() => " + logMessage);
	}

	@Override
	public void onAdLeftApplication() {
		Log.i("== LogAdListener - ", "=== onAdLeftApplication()");
	}

	@Override
	public void onAdLoaded() {
		Log.i("== LogAdListener - ", "=== onAdLoaded()");
	}

	@Override
	public void onAdOpened() {
		Log.i("== LogAdListener - ", "=== onAdOpened()");
	}

}
