/*
 * Static getters and setters for the alarm settings, the last-update timestamp and the sleep timer
 * length, kept in three private SharedPreferences files: alarm_prefs, app_prefs and
 * sleep_alarm_prefs. Each method opens its file by name through the given Context, so any Context
 * of the app reads the same values. Setters write with commit, which stores the change before
 * returning; its boolean result is not used.
 */
package fm.webradio.mobile.android.recording;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class AlarmPreferences {

    /**
     * Preference keys for the seven repeat days; isDayEnabled and setDayEnabled pick one by its
     * index in this list, so the order of the adds below fixes which key a position reads and
     * writes.
     */
    private final static List<String> dayKeys;

    static {
        dayKeys = new ArrayList<>(7);
        dayKeys.add("alarm_mon_enabled");
        dayKeys.add("alarm_tue_enabled");
        dayKeys.add("alarm_thu_enabled");
        dayKeys.add("alarm_wen_enabled");
        dayKeys.add("alarm_fri_enabled");
        dayKeys.add("alarm_sat_enabled");
        dayKeys.add("alarm_sun_enabled");
    }

    public static int getAlarmHour(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // With nothing saved the alarm time reads as 8:00, since the minute defaults to 0.
        return sharedPreferences.getInt("alarm_hour", 8);
    }

    public static int getAlarmMinute(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("alarm_minute", 0);
    }

    public static int getAlarmRadioNumber(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Returns 0 when no radio number has been stored.
        return sharedPreferences.getInt("alarm_radio_number", 0);
    }

    public static int getAlarmVolume(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Returns 10 when no volume has been stored.
        return sharedPreferences.getInt("alarm_volume", 10);
    }

    public static long getLastUpdateDate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Returns 0 when no update time has been saved.
        return sharedPreferences.getLong("app_last_update_date", 0L);
    }

    public static int getSleepDuration(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sleep_alarm_prefs", Context.MODE_PRIVATE);
        // Returns -1 when no sleep duration has been saved.
        return sharedPreferences.getInt("sleep_alarm_duration", -1);
    }

    public static boolean isAlarmEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // The alarm reads as enabled until false has been stored through setAlarmEnabled.
        return sharedPreferences.getBoolean("alarm_enabled", true);
    }

    public static boolean isDayEnabled(Context context, int dayPosition) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Every day reads as enabled until set otherwise; a dayPosition outside 0 to 6 makes
        // dayKeys.get throw IndexOutOfBoundsException.
        return sharedPreferences.getBoolean(dayKeys.get(dayPosition), true);
    }

    public static void setAlarmEnabled(Context context, boolean enabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("alarm_enabled", enabled);
        editor.commit();
    }

    public static void setDayEnabled(Context context, boolean enabled, int dayPosition) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Uses the same dayKeys index as isDayEnabled, so a value written for position p is read
        // back by isDayEnabled with p.
        editor.putBoolean(dayKeys.get(dayPosition), enabled);
        editor.commit();
    }

    public static void setAlarmHour(Context context, int hour) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("alarm_hour", hour);
        editor.commit();
    }

    public static void setAlarmMinute(Context context, int minute) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("alarm_minute", minute);
        editor.commit();
    }

    public static void setAlarmRadioNumber(Context context, int radioNumber) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("alarm_radio_number", radioNumber);
        editor.commit();
    }

    public static void setAlarmVolume(Context context, int volume) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("alarm_volume", volume);
        editor.commit();
    }

    public static void setLastUpdateDate(Context context, long timestamp) {
        // Stored in app_prefs rather than alarm_prefs, the same file getLastUpdateDate reads.
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("app_last_update_date", timestamp);
        editor.commit();
    }

    public static void setSleepDuration(Context context, int duration) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sleep_alarm_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("sleep_alarm_duration", duration);
        editor.commit();
    }
}
