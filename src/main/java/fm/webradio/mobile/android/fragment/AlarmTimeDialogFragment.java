/*
 * Shows a time picker seeded with the hour and minute given through the setters, in 12- or 24-hour
 * form as the device is set, and passes the chosen time to the set listener. The setters must run
 * before the dialog is created, since onCreateDialog reads the fields only then.
 */
package fm.webradio.mobile.android.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import com.myradio.app.syria.R;

public class AlarmTimeDialogFragment extends DialogFragment {

    private OnAlarmTimeSetListener listener;
    private int hour;
    private int minute;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        // Cancel only closes the picker, so the listener is not called.
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_cancel_label), (dialog, which) -> dialog.cancel());

        return timePickerDialog;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setOnAlarmTimeSetListener(OnAlarmTimeSetListener listener) {
        this.listener = listener;
    }

    public interface OnAlarmTimeSetListener extends TimePickerDialog.OnTimeSetListener {
    }
}
