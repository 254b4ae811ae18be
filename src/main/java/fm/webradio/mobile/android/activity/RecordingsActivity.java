/*
 * Shows the stored recordings in a list and deletes one on a long press. After each delete, the
 * list is rebuilt from RecordingDao, so a removed entry is not shown.
 */
package fm.webradio.mobile.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.adapter.ProgramArrayAdapter;
import fm.webradio.mobile.android.model.Recording;
import fm.webradio.mobile.android.recording.RecordingDao;

/**
 * Lists the recordings; a long press deletes one, its row and its file.
 */
public class RecordingsActivity extends BaseActivity {

    private ListView recordingsList;

    @Override
    protected int getTitleResId() {
        return R.string.recordings_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recordings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordingsList = findViewById(R.id.recordings_list);
        recordingsList.setOnItemLongClickListener(this::onRecordingLongClicked);
        showRecordings();
    }

    private void showRecordings() {
        // Stray .mp3 files with no recording row are removed first.
        RecordingDao.instance.deleteStrayFiles(this);
        // Builds a new adapter each time from a fresh query, instead of changing the old one.
        recordingsList.setAdapter(new ProgramArrayAdapter(this, R.id.recordings_list, R.layout.a_recording_item,
                RecordingDao.instance.getRecordings(this)));
    }

    private boolean onRecordingLongClicked(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so the tapped row and its Recording stay matched.
        RecordingDao.instance.deleteRecording(this, (Recording) parent.getItemAtPosition(position));
        showRecordings();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
