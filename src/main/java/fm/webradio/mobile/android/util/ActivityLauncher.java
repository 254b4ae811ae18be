/*
 * Starts screens with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing instance of the
 * target in the task are finished rather than stacked on. launchRadioPage also adds a "page" int
 * extra for RadioActivity.
 */
package fm.webradio.mobile.android.util;

import android.content.Context;
import android.content.Intent;

import fm.webradio.mobile.android.activity.RadioActivity;

public class ActivityLauncher {

	public static void launchActivity(Context context, Class<?> klass) {
		Intent intent = new Intent(context, klass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void launchRadioPage(Context context, int page) {
		Intent intent = new Intent(context, RadioActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("page", page);
		context.startActivity(intent);
	}

}
