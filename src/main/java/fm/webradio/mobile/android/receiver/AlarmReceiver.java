package fm.webradio.mobile.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.recording.AlarmPreferences;

import java.util.Calendar;

/**
 * When the alarm is due, opens RadioActivity playing the alarm's station at its volume, and sets
 * the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * schedule always builds the same action, package and request code 0. The PendingIntent is
     * therefore the same each time: set replaces an earlier alarm and cancel finds it.
     */
    public static final String ACTION_ALARM = "fm.webradio.mobile.android.action.ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent radioIntent = new Intent(context, RadioActivity.class);
        // A cleared task, so that a RadioActivity already on top is replaced and its autoplay runs.
        radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        radioIntent.putExtra("start", true);
        radioIntent.putExtra("radioNumber", Integer.valueOf(AlarmPreferences.getAlarmRadioNumber(context)));
        radioIntent.putExtra("volume", AlarmPreferences.getAlarmVolume(context));
        context.startActivity(radioIntent);
        // AlarmManager.set fires only once, so the following alarm is set here.
        schedule(context);
    }

    /**
     * Sets the alarm at its next due time, or cancels it when it is off, no station is chosen
     * (radio number 0) or no day is enabled.
     */
    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ACTION_ALARM).setPackage(context.getPackageName());
        // FLAG_IMMUTABLE is required on recent Android versions. FLAG_UPDATE_CURRENT keeps a
        // single PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Radio number 0 means no station is chosen. A switched-off alarm or a missing station
        // leaves dueTime null, which cancels the alarm.
        Calendar dueTime = AlarmPreferences.isAlarmEnabled(context) && AlarmPreferences.getAlarmRadioNumber(context) != 0
                ? getNextDueTime(context, Calendar.getInstance()) : null;
        if (dueTime == null) {
            alarmManager.cancel(pendingIntent);
        } else {
            // The system may batch an alarm set this way, so it can fire a little late.
            alarmManager.set(AlarmManager.RTC_WAKEUP, dueTime.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * The first enabled day, from today on, whose alarm time is still ahead; null when no day is
     * enabled.
     */
    public static Calendar getNextDueTime(Context context, Calendar now) {
        // There are eight candidates, days 0 to 7. Day 7 is today's weekday again, for when today
        // is the only enabled day and its time has passed.
        for (int days = 0; days <= 7; days++) {
            // Each candidate is built from a clone, so now is never changed.
            Calendar dueTime = (Calendar) now.clone();
            // Adding to DAY_OF_YEAR rolls over into the next month and year.
            dueTime.add(Calendar.DAY_OF_YEAR, days);
            dueTime.set(Calendar.HOUR_OF_DAY, AlarmPreferences.getAlarmHour(context));
            dueTime.set(Calendar.MINUTE, AlarmPreferences.getAlarmMinute(context));
            dueTime.set(Calendar.SECOND, 0);
            dueTime.set(Calendar.MILLISECOND, 0);
            // Day positions start with Monday, Calendar's days with Sunday (1).
            int dayPosition = (dueTime.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // The comparison is strict, so a now exactly at the alarm time moves on to the next
            // enabled day.
            if (dueTime.after(now) && AlarmPreferences.isDayEnabled(context, dayPosition)) {
                return dueTime;
            }
        }
        return null;
    }
}
