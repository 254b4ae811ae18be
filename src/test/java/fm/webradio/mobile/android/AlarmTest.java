/*
 * Robolectric tests of the alarm. One drives the alarm screen's dialogs end to end and fires the
 * scheduled alarm. One checks getNextDueTime for fixed times, one checks when no alarm may be set,
 * and one checks that cancelled dialogs store nothing. Dialogs are opened and answered through the
 * open, press and tick helpers, and the shadow AlarmManager shows what was scheduled.
 */
package fm.webradio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.activity.AlarmActivity;
import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.receiver.AlarmReceiver;
import fm.webradio.mobile.android.recording.AlarmPreferences;
import fm.webradio.mobile.android.recording.RadioDatabase;
import fm.webradio.mobile.android.service.RadioService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, read to see which alarms are set.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void alarmSetOnTheScreenPlaysItsStationAtItsVolume() throws Exception {
        StationServer.start();
        RadioDatabase.INSTANCE.syncRadios(app, List.of(station(1, "Tone FM One"), station(2, "Classic Tones")));
        ActivityController<RadioActivity> main = Robolectric.buildActivity(RadioActivity.class).setup();
        // The menu entry on RadioActivity must start AlarmActivity; that intent then builds the
        // alarm screen.
        shadowOf(main.get()).clickMenuItem(R.id.action_alarm);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, started).setup();
        AlarmActivity alarm = screen.get();

        TimePickerDialog time = (TimePickerDialog) open(alarm, R.id.alarm_time);
        // Sets 07:30, confirmed with the positive button.
        time.updateTime(7, 30);
        press(time, AlertDialog.BUTTON_POSITIVE);
        AlertDialog days = open(alarm, R.id.alarm_days);
        // Every day starts ticked, so ticking positions 5 and 6 clears Saturday and Sunday.
        tick(days, 5);
        tick(days, 6);
        press(days, AlertDialog.BUTTON_POSITIVE);
        // Position 1 is the second station in position order, Classic Tones.
        tick(open(alarm, R.id.alarm_radio), 1);
        AlertDialog volume = open(alarm, R.id.alarm_volume);
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(50);
        press(volume, AlertDialog.BUTTON_POSITIVE);

        // The switch was never touched, so the alarm starts out on.
        assertTrue(((Switch) alarm.findViewById(R.id.alarm_enabled)).isChecked());
        assertEquals("07:30", text(alarm, R.id.alarm_time));
        assertEquals("Monday, Tuesday, Wednesday, Thursday, Friday", text(alarm, R.id.alarm_days));
        assertEquals("Classic Tones", text(alarm, R.id.alarm_radio));
        assertEquals("50%", text(alarm, R.id.alarm_volume));

        // AlarmManager holds the next Monday-to-Friday 07:30 (Saturday is 7, Sunday 1), as stored.
        Calendar now = Calendar.getInstance();
        Calendar due = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 7, 30);
        // DAY_OF_WEEK % 7 is 0 for Saturday and 1 for Sunday, so both are skipped. For example, on
        // a Friday after 07:30 the loop moves on to Monday.
        while (!due.after(now) || due.get(Calendar.DAY_OF_WEEK) % 7 < 2) {
            due.add(Calendar.DATE, 1);
        }
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        // Both times have zero seconds and milliseconds, so they must match exactly.
        assertEquals(due.getTimeInMillis(), scheduled.getTriggerAtMs());

        // The user leaves the app, music volume at maximum; the alarm fires.
        screen.pause().stop().destroy();
        main.pause().stop().destroy();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is set to the maximum first, so the alarm's 50% shows up as a change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // Fires the PendingIntent the alarm holds, which reaches AlarmReceiver.onReceive.
        scheduled.operation.send();
        TestHost.idle(100);
        Intent wake = shadowOf(app).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), wake.getComponent().getClassName());
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set; other flags may be present too.
        assertEquals(newTask, wake.getFlags() & newTask);
        // The started intent, with its station and volume extras, builds the woken screen.
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class, wake).setup().get();
        RadioService service = TestHost.radioService();
        // Waits until the stream plays or buffers; isPlaying counts both.
        TestHost.idleUntil(service::isPlaying);
        assertEquals("Classic Tones", text(radio, R.id.radioName));
        // 50% of the maximum with integer division; for example, a maximum of 15 gives 7.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One alarm is set again after firing, because onReceive calls schedule.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void nextDueTimeIsTheNextEnabledDayAtTheAlarmTime() {
        AlarmPreferences.setAlarmHour(app, 7);
        AlarmPreferences.setAlarmMinute(app, 30);
        for (int day = 0; day < 7; day++) {
            // Positions 0 to 4, Monday to Friday, are on; the weekend is off.
            AlarmPreferences.setDayEnabled(app, day < 5, day);
        }
        // Wednesday 15 May 2024, before the time: today; at or after it: tomorrow.
        assertDue(at(15, 6, 0), at(15, 7, 30));
        // At exactly the alarm time, the due time is not after now, so the next day wins.
        assertDue(at(15, 7, 30), at(16, 7, 30));
        // Friday after the time, and the weekend: Monday.
        assertDue(at(17, 8, 0), at(20, 7, 30));
        // Late on Sunday, the next alarm is Monday's.
        assertDue(at(19, 23, 59), at(20, 7, 30));

        // Only Wednesday (position 2), on a Wednesday after the time: the next one.
        for (int day = 0; day < 7; day++) {
            AlarmPreferences.setDayEnabled(app, day == 2, day);
        }
        // On a Wednesday after the time, today fails; seven days on, the next Wednesday, is the
        // last day the loop tries.
        assertDue(at(15, 8, 0), at(22, 7, 30));
        AlarmPreferences.setDayEnabled(app, false, 2);
        // With no day enabled, all eight tries fail and null is returned.
        assertNull(AlarmReceiver.getNextDueTime(app, at(13, 8, 0)));
    }

    @Test
    public void noStationNoDaysOrSwitchedOffLeavesNoAlarm() {
        ((MainApplication) app).setRadios(List.of(station(1, "Tone FM One")));
        // A fresh preference store: the alarm is on, every day is ticked and the station number is
        // 0.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // Every day is on, but no station is chosen yet.
        press(open(alarm, R.id.alarm_time), AlertDialog.BUTTON_POSITIVE);
        // Saving the time reschedules, but station 0 makes it cancel instead.
        assertNull(alarms.peekNextScheduledAlarm());
        tick(open(alarm, R.id.alarm_radio), 0);
        // Picking the only station sets exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        AlertDialog days = open(alarm, R.id.alarm_days);
        for (int day = 0; day < 7; day++) {
            // Each tap toggles a day, so all seven go off.
            tick(days, day);
        }
        press(days, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Never", text(alarm, R.id.alarm_days));
        // No day can match, so getNextDueTime returns null and the alarm is cancelled.
        assertNull(alarms.peekNextScheduledAlarm());

        days = open(alarm, R.id.alarm_days);
        tick(days, 0);
        press(days, AlertDialog.BUTTON_POSITIVE);
        // Monday alone is enough for an alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarm.findViewById(R.id.alarm_enabled).performClick();
        // The click flips the switch off; its listener saves that and cancels the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancellingADialogChangesNothing() {
        // As stored on a fresh install: 08:00, every day, no station, 10%.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();

        TimePickerDialog time = (TimePickerDialog) open(alarm, R.id.alarm_time);
        // The time dialog opens at the stored 08:00.
        assertEquals(8, time.onSaveInstanceState().getInt("hour"));
        assertEquals(0, time.onSaveInstanceState().getInt("minute"));
        time.updateTime(9, 15);
        // Negative buttons must leave the preferences and the alarm as they were.
        press(time, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog days = open(alarm, R.id.alarm_days);
        tick(days, 0);
        press(days, AlertDialog.BUTTON_NEGATIVE);
        press(open(alarm, R.id.alarm_radio), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog volume = open(alarm, R.id.alarm_volume);
        SeekBar seekBar = volume.findViewById(R.id.volumeSeekBar);
        // The volume dialog starts at the stored 10.
        assertEquals(10, seekBar.getProgress());
        seekBar.setProgress(80);
        press(volume, AlertDialog.BUTTON_NEGATIVE);

        assertEquals("08:00", text(alarm, R.id.alarm_time));
        assertTrue(text(alarm, R.id.alarm_days).startsWith("Monday, "));
        assertEquals("No station", text(alarm, R.id.alarm_radio));
        assertEquals("10%", text(alarm, R.id.alarm_volume));
        // Still no alarm, because station 0 was never replaced.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private static Radio station(int number, String name) {
        // Position is number - 1, so station 1 comes first in MainApplication's order.
        return new Radio(number, name, "", "http://localhost:8765/stream/" + number, number - 1, 1);
    }

    /**
     * Taps the parent of the value's text view, the same row AlarmActivity wires its clicks to.
     */
    private static AlertDialog open(AlarmActivity alarm, int viewId) {
        // A tap on the setting's row, label or value.
        ((View) alarm.findViewById(viewId).getParent()).performClick();
        TestHost.idle(100);
        // Casts the last shown dialog; the caller knows which kind it is.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestHost.idle(100);
        // Each button must close its dialog.
        assertFalse(dialog.isShowing());
    }

    private static void tick(AlertDialog dialog, int position) {
        // Same as tapping the list row: toggles a day in a multi-choice list or picks an item in a
        // single-choice one.
        dialog.getListView().performItemClick(null, position, position);
        TestHost.idle(100);
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private void assertDue(Calendar now, Calendar expected) {
        // Compares instants as Dates rather than whole Calendar objects.
        assertEquals(expected.getTime(), AlarmReceiver.getNextDueTime(app, now).getTime());
    }

    private static Calendar at(int mayDay, int hour, int minute) {
        // Local time with zero seconds and milliseconds, the same form getNextDueTime produces.
        return new GregorianCalendar(2024, Calendar.MAY, mayDay, hour, minute);
    }
}
