package fm.webradio.mobile.android.recording;

import android.content.Context;

import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Recording;

import java.util.Date;
import java.util.List;

/**
 * Schedules and lists alarms tied to recordings.
 */
public interface AlarmScheduler {

    int scheduleAlarm(Context context, Recording recording);

    String describeAlarm(Context context, Radio radio, Date time);

    void cancelAlarms(Context context);

    List<Recording> getAlarms(Context context);

    boolean isAlarmScheduled(Context context, Recording recording);
}
