/*
 * Shows a seek bar set to the volume given through setVolume and, on OK, passes the bar's progress
 * to the listener. Cancel closes the dialog and leaves the stored volume as it was.
 */
package fm.webradio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.myradio.app.syria.R;

public class VolumeDialogFragment extends DialogFragment {

    private OnVolumeSetListener listener;
    private SeekBar volumeSeekBar;
    private int volume;

    private void onVolumeConfirmed(DialogInterface dialog, int which) {
        // The confirmed value is kept so a later onCreateDialog on this fragment opens the bar at
        // it.
        volume = volumeSeekBar.getProgress();
        listener.onVolumeSet(volumeSeekBar.getProgress());
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.alarm_volume_label));

        View view = getActivity().getLayoutInflater().inflate(R.layout.a_volume_layout, null);
        // setPadding takes pixels, so the space around the bar varies with screen density.
        view.setPadding(30, 50, 30, 50);
        builder.setView(view);

        volumeSeekBar = view.findViewById(R.id.volumeSeekBar);
        // SeekBar clamps progress to its range, so a volume outside it opens at the nearest end.
        volumeSeekBar.setProgress(volume);

        builder.setPositiveButton(R.string.action_ok_label, (dialog, which) -> onVolumeConfirmed(dialog, which));
        builder.setNegativeButton(R.string.action_cancel_label, (dialog, which) -> dialog.cancel());

        return builder.create();
    }

    public void setOnVolumeSetListener(OnVolumeSetListener listener) {
        this.listener = listener;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public interface OnVolumeSetListener {
        void onVolumeSet(int volume);
    }
}
