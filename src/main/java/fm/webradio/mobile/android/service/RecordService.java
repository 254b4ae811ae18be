/*
 * Records one stream on a background thread. Binding stores the radio from the intent.
 * startRecording builds the Recording, tells the callback and starts the copy thread. Unbinding
 * clears the recording flag, which ends the copy loop; the recording is then saved through
 * RecordingDao. Every callback call is posted to the main looper.
 */
package fm.webradio.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Recording;
import fm.webradio.mobile.android.recording.RecordingDao;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Records the stream of the radio it is bound with (extra "radio") into an .mp3 file until the
 * activity unbinds it, then stores the recording. The callback is told on the main thread.
 */
public class RecordService extends Service {

    private final IBinder binder = new Binder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordListener callback;
    private Radio radio;
    /**
     * Set on the main thread in onUnbind and read by the copy thread; volatile makes the change
     * visible there.
     */
    private volatile boolean recording;

    public class Binder extends android.os.Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    public interface RecordListener {
        void onRecordStarted(Recording recording);

        void onRecordSaving(Recording recording);

        void onRecordFinished(Recording recording);

        void onRecordError(Recording recording);
    }

    @Override
    public IBinder onBind(Intent intent) {
        radio = (Radio) intent.getSerializableExtra("radio");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The loop notices at its next check, after any read in progress returns. Returning false
        // means onRebind is not requested.
        recording = false;
        return false;
    }

    public void setCallback(RecordListener callback) {
        this.callback = callback;
    }

    public void startRecording() {
        Recording record = new Recording();
        record.setName(radio.getName());
        record.setRadio(radio);
        record.setStartTime(new Date());
        // The file path is derived from the radio and the start time just set.
        record.setFilePath(RecordingDao.instance.getRecordingFilePath(this, radio, record.getStartTime()));
        recording = true;
        callback.onRecordStarted(record);
        // Keeps the network and file work off the main thread.
        new Thread(() -> record(record)).start();
    }

    private void record(Recording record) {
        Request request = new Request.Builder().url(radio.getUrl()).build();
        // Both the response and the file are closed on every path out of the block, error or not.
        try (Response response = new OkHttpClient().newCall(request).execute();
             OutputStream out = new FileOutputStream(record.getFilePath())) {
            if (!response.isSuccessful()) {
                throw new IOException("Stream answered " + response.code());
            }
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[8192];
            int read;
            // The flag is checked before each read, so a read already waiting still writes its
            // buffer once it returns.
            while (recording && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // A radio stream does not end by itself: an end before the unbind is a failure.
            if (recording) {
                throw new IOException("Stream ended");
            }
        } catch (IOException e) {
            // Nothing is saved on an error, and the partly written file is left on disk.
            handler.post(() -> callback.onRecordError(record));
            return;
        }
        // Saving runs on the copy thread; only the callbacks go to the main thread, the saving one
        // before and the finished one after.
        handler.post(() -> callback.onRecordSaving(record));
        RecordingDao.instance.saveRecording(this, record);
        handler.post(() -> callback.onRecordFinished(record));
    }
}
