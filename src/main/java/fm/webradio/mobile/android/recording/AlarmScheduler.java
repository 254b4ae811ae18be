/*
 * Declares storage operations for recordings, each given a Context; getRecordingFilePath derives a
 * path from a radio and a time, and deleteRecording reports success as a boolean.
 */
package fm.webradio.mobile.android.recording;

import android.content.Context;

import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Recording;

import java.util.Date;
import java.util.List;

/**
 * Stores, names, lists and deletes recordings and their files.
 */
public interface AlarmScheduler {

    int saveRecording(Context context, Recording recording);

    String getRecordingFilePath(Context context, Radio radio, Date time);

    void deleteStrayFiles(Context context);

    List<Recording> getRecordings(Context context);

    boolean deleteRecording(Context context, Recording recording);
}
