/*
 * fileNameFormat names recording files and stores record times, so changing it breaks parsing of
 * saved rows.
 */
package fm.webradio.mobile.android.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface DateFormats {
	SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
	SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss", Locale.getDefault());
}
