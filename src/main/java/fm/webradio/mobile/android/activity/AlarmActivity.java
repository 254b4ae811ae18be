/*
 * Edits the alarm settings stored in AlarmPreferences through a switch and four dialogs, one per
 * value. Each dialog opens on a tap on the row that holds that value's text view. Every dialog
 * reports back through one of the listener interfaces this activity implements. Each handler saves
 * the new value; onAlarmChanged then reschedules the alarm with AlarmReceiver and refills all four
 * texts from the stored preferences.
 */
package fm.webradio.mobile.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.MainApplication;
import fm.webradio.mobile.android.fragment.AlarmTimeDialogFragment;
import fm.webradio.mobile.android.fragment.RadioPickerDialogFragment;
import fm.webradio.mobile.android.fragment.RepeatDaysDialogFragment;
import fm.webradio.mobile.android.fragment.VolumeDialogFragment;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.receiver.AlarmReceiver;
import fm.webradio.mobile.android.recording.AlarmPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows and sets the alarm: on or off, time, repeat days, station and volume (a percent of the
 * maximum). Each change sets the alarm again.
 */
public class AlarmActivity extends BaseActivity implements AlarmTimeDialogFragment.OnAlarmTimeSetListener,
        RepeatDaysDialogFragment.OnRepeatSetListener, RadioPickerDialogFragment.OnRadioPickedListener,
        VolumeDialogFragment.OnVolumeSetListener {

    /**
     * In AlarmPreferences' day positions, Monday first.
     */
    public static final String[] DAY_NAMES = {
            "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * Value texts refilled by showAlarm; their parent rows are the tap targets.
     */
    private TextView timeView;
    private TextView daysView;
    private TextView radioView;
    private TextView volumeView;

    @Override
    protected int getTitleResId() {
        return R.string.alarm_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_alarm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Switch enabledSwitch = findViewById(R.id.alarm_enabled);
        timeView = findViewById(R.id.alarm_time);
        daysView = findViewById(R.id.alarm_days);
        radioView = findViewById(R.id.alarm_radio);
        volumeView = findViewById(R.id.alarm_volume);

        // The stored state is set before the listener is added, so loading it neither saves nor
        // reschedules.
        enabledSwitch.setChecked(AlarmPreferences.isAlarmEnabled(this));
        enabledSwitch.setOnCheckedChangeListener(this::onEnabledChanged);
        ((View) timeView.getParent()).setOnClickListener(view -> showTimeDialog());
        ((View) daysView.getParent()).setOnClickListener(view -> showRepeatDaysDialog());
        ((View) radioView.getParent()).setOnClickListener(view -> showRadioPickerDialog());
        ((View) volumeView.getParent()).setOnClickListener(view -> showVolumeDialog());
        showAlarm();
    }

    private void onEnabledChanged(CompoundButton button, boolean enabled) {
        AlarmPreferences.setAlarmEnabled(this, enabled);
        // All changes go through onAlarmChanged, so the switch reschedules too.
        onAlarmChanged();
    }

    private void showTimeDialog() {
        AlarmTimeDialogFragment dialog = new AlarmTimeDialogFragment();
        // The dialog starts at the stored time.
        dialog.setHour(AlarmPreferences.getAlarmHour(this));
        dialog.setMinute(AlarmPreferences.getAlarmMinute(this));
        dialog.setOnAlarmTimeSetListener(this);
        dialog.show(getSupportFragmentManager(), "alarm_time");
    }

    private void showRepeatDaysDialog() {
        RepeatDaysDialogFragment dialog = new RepeatDaysDialogFragment();
        // Starts from the stored days, one flag per day position, Monday at 0.
        dialog.setRepeatDays(getRepeatDays());
        dialog.setOnRepeatSetListener(this);
        dialog.show(getSupportFragmentManager(), "alarm_days");
    }

    private void showRadioPickerDialog() {
        RadioPickerDialogFragment dialog = new RadioPickerDialogFragment();
        // No current station is passed in; the dialog reports the pick through onRadioPicked.
        dialog.setOnRadioPickedListener(this);
        dialog.show(getSupportFragmentManager(), "alarm_radio");
    }

    private void showVolumeDialog() {
        VolumeDialogFragment dialog = new VolumeDialogFragment();
        dialog.setVolume(AlarmPreferences.getAlarmVolume(this));
        dialog.setOnVolumeSetListener(this);
        dialog.show(getSupportFragmentManager(), "alarm_volume");
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        AlarmPreferences.setAlarmHour(this, hourOfDay);
        AlarmPreferences.setAlarmMinute(this, minute);
        onAlarmChanged();
    }

    @Override
    public void onRepeatSet(boolean[] repeatDays) {
        // Writes every position the dialog returns, ticked or not, so cleared days are stored as
        // off.
        for (int day = 0; day < repeatDays.length; day++) {
            AlarmPreferences.setDayEnabled(this, repeatDays[day], day);
        }
        onAlarmChanged();
    }

    @Override
    public void onRadioPicked(Radio radio) {
        // Only the station's number is stored; showAlarm looks the station up again in
        // MainApplication.
        AlarmPreferences.setAlarmRadioNumber(this, radio.getNumber());
        onAlarmChanged();
    }

    @Override
    public void onVolumeSet(int volume) {
        AlarmPreferences.setAlarmVolume(this, volume);
        onAlarmChanged();
    }

    private void onAlarmChanged() {
        // Scheduling runs before the texts refresh and reads the values just written. It cancels
        // the alarm when the alarm is off, has no station or has no day.
        AlarmReceiver.schedule(this);
        showAlarm();
    }

    private boolean[] getRepeatDays() {
        // Sized by DAY_NAMES, seven positions, matching AlarmPreferences' day index.
        boolean[] repeatDays = new boolean[DAY_NAMES.length];
        for (int day = 0; day < repeatDays.length; day++) {
            repeatDays[day] = AlarmPreferences.isDayEnabled(this, day);
        }
        return repeatDays;
    }

    private void showAlarm() {
        // Two-digit fields: hour 7 and minute 5 show as 07:05.
        timeView.setText(String.format(Locale.getDefault(), "%02d:%02d",
                AlarmPreferences.getAlarmHour(this), AlarmPreferences.getAlarmMinute(this)));

        List<String> days = new ArrayList<>();
        boolean[] repeatDays = getRepeatDays();
        for (int day = 0; day < repeatDays.length; day++) {
            if (repeatDays[day]) {
                days.add(DAY_NAMES[day]);
            }
        }
        // Ticked days appear in Monday-first order; for example, Monday and Friday give "Monday,
        // Friday". No ticked day gives the no-days string.
        daysView.setText(days.isEmpty() ? getString(R.string.alarm_no_days) : String.join(", ", days));

        // Null when the stored number matches no station in the current list, as before any pick.
        Radio radio = ((MainApplication) getApplication()).getRadio(AlarmPreferences.getAlarmRadioNumber(this));
        radioView.setText(radio == null ? getString(R.string.alarm_no_radio) : radio.getName());
        // The volume is stored as a whole percent and shown as, for example, 50%.
        volumeView.setText(AlarmPreferences.getAlarmVolume(this) + "%");
    }
}
