/*
 * Shows every radio from MainApplication in a list dialog and hands the tapped radio to the
 * listener given through setOnRadioPickedListener. The listener must be set before a row is
 * tapped, as onRadioItemSelected calls it without a check.
 */
package fm.webradio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.MainApplication;
import fm.webradio.mobile.android.adapter.RadioArrayAdapter;
import fm.webradio.mobile.android.model.Radio;

public class RadioPickerDialogFragment extends DialogFragment {

    private OnRadioPickedListener listener;

    private void onRadioItemSelected(RadioArrayAdapter allRadiosAdapter, DialogInterface dialog, int which) {
        // which is the tapped row index, so it picks the radio at that same index in the adapter.
        listener.onRadioPicked(allRadiosAdapter.getItem(which));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.alarm_radio_label));

        RadioArrayAdapter allRadiosAdapter = new RadioArrayAdapter(getActivity(), R.id.all_radios_recycler_view, R.layout.a_radio_list_item, ((MainApplication) getActivity().getApplication()).getRadios(), true);

        // Tapping a row also closes the dialog, as AlertDialog does for adapter items.
        builder.setAdapter(allRadiosAdapter, (dialog, which) -> onRadioItemSelected(allRadiosAdapter, dialog, which));
        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton(R.string.action_cancel_label, (dialog, which) -> dialog.cancel());

        return builder.create();
    }

    public void setOnRadioPickedListener(OnRadioPickedListener listener) {
        this.listener = listener;
    }

    public interface OnRadioPickedListener {
        void onRadioPicked(Radio radio);
    }
}
