/*
 * Lets the user tick the days an alarm repeats on, one checkbox per entry of
 * AlarmActivity.DAY_NAMES. The caller passes the current flags through setRepeatDays before
 * showing; ticks go into a copy, and only OK hands that copy to the listener, so Cancel leaves the
 * caller's array as it was.
 */
package fm.webradio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.activity.AlarmActivity;

public class RepeatDaysDialogFragment extends DialogFragment {

    private OnRepeatSetListener listener;
    private boolean[] repeatDays;
    private boolean[] dialogDays;

    private void onDayChecked(DialogInterface dialogInterface, int which, boolean isChecked) {
        // which is the row index, which matches the index in DAY_NAMES and in the flag array.
        dialogDays[which] = isChecked;
    }

    private void onRepeatConfirmed(DialogInterface dialog, int which) {
        // After OK this fragment keeps the edited copy in place of the caller's array, and the
        // listener receives that same array.
        repeatDays = dialogDays;
        listener.onRepeatSet(repeatDays);
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Temp copy for the dialog
        dialogDays = new boolean[repeatDays.length];
        // repeatDays must be set before the dialog is created; while it is null, reading its
        // length throws NullPointerException.
        System.arraycopy(repeatDays, 0, dialogDays, 0, repeatDays.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.alarm_repeat_label));

        builder.setMultiChoiceItems(AlarmActivity.DAY_NAMES, dialogDays, (dialogInterface, which, isChecked) -> onDayChecked(dialogInterface, which, isChecked));
        builder.setPositiveButton(R.string.action_ok_label, (dialog, which) -> onRepeatConfirmed(dialog, which));
        builder.setNegativeButton(R.string.action_cancel_label, (dialog, which) -> dialog.cancel());

        return builder.create();
    }

    public void setOnRepeatSetListener(OnRepeatSetListener listener) {
        this.listener = listener;
    }

    public void setRepeatDays(boolean[] repeatDays) {
        this.repeatDays = repeatDays;
    }

    public interface OnRepeatSetListener {
        void onRepeatSet(boolean repeatDays[]);
    }
}
