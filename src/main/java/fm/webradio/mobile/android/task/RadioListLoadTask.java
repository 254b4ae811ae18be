/*
 * Loads the station list in the background. It first saves any list passed to execute, then reads
 * the stored stations and sends repeated station numbers to the database for deletion. It
 * downloads a fresh list when the store is empty, the last download is more than an hour old, or
 * duplicates were found. A non-empty download is synced into the database, its time is saved and
 * the store is read again. The listener gets onLoadStarted and then onLoadFinished with the
 * result, which is null after an exception or when there is no network.
 */
package fm.webradio.mobile.android.task;

import android.content.Context;

import com.myradio.app.syria.R;

import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.recording.AlarmPreferences;
import fm.webradio.mobile.android.recording.RadioDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadioListLoadTask extends ContextAsyncTask<List<Radio>, Integer, List<Radio>> {
    private final WeakReference<Context> contextRef;
    private final LoadListener<List<Radio>> listener;

    public interface LoadListener<Result> {
        void onLoadStarted();
        void onLoadFinished(final Result result);
    }

    public RadioListLoadTask(Context context, LoadListener<List<Radio>> loadListener) {
        super(context, "", "");
        this.contextRef = new WeakReference<>(context);
        this.listener = loadListener;
    }

    private boolean deleteDuplicates(final List<Radio> currentRadios) {
        // Groups entries by station number, so any number seen more than once ends with a list
        // longer than one; e.g. the numbers 5, 7, 5 mark only 5.
        Map<Integer, List<Integer>> numberRadioIDsMap = new HashMap<>(currentRadios.size());

        for (Radio radio : currentRadios) {
            if (numberRadioIDsMap.containsKey(radio.getNumber())) {
                List<Integer> cachedRadios = numberRadioIDsMap.get(radio.getNumber());
                cachedRadios.add(radio.getId());
            } else {
                List<Integer> radioIDList = new ArrayList<>();
                radioIDList.add(radio.getNumber());
                numberRadioIDsMap.put(radio.getNumber(), radioIDList);
            }
        }

        List<Integer> duplicateNumbers = new ArrayList<>(currentRadios.size());
        for (Map.Entry<Integer, List<Integer>> entry : numberRadioIDsMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().size() > 1) {
                duplicateNumbers.add(entry.getKey());
            }
        }

        if (!duplicateNumbers.isEmpty()) {
            RadioDatabase.INSTANCE.deleteRadios(context, duplicateNumbers);
        }

        // True whenever numbers were sent for deletion, which makes runTask download the list
        // again.
        return !duplicateNumbers.isEmpty();
    }

    @Override
    protected void onPostExecute(List<Radio> radios) {
        super.onPostExecute(radios);
        listener.onLoadFinished(radios);
    }

    @Override
    protected List<Radio> runTask(List<Radio>... params) {
        // A single list argument is written to the database before the read; any other number of
        // arguments skips the write.
        if (params != null && params.length == 1) {
            final List<Radio> updatedRadios = params[0];
            RadioDatabase.INSTANCE.updateRadios(context, updatedRadios);
        }

        List<Radio> radios = RadioDatabase.INSTANCE.getAllRadios(context);
        boolean hasDuplicate = deleteDuplicates(radios);

        // Time interval: 1 hour in milliseconds
        long timeThreshold = 1000 * 60 * 60;
        // Last time when application loaded data from backend in ms
        long lastLoadTime = AlarmPreferences.getLastUpdateDate(contextRef.get());
        long currentTime = System.currentTimeMillis();
        // E.g. a last download 90 minutes ago gives 5,400,000 ms, above the 3,600,000 ms
        // threshold, so the list is fetched again.
        boolean veryOldData = (currentTime - lastLoadTime) > timeThreshold;

        if (radios.isEmpty() || veryOldData || hasDuplicate) {
            final String radioListUrl = contextRef.get().getResources().getString(R.string.app_radios_url);
            radios = RadioDatabase.INSTANCE.fetchRadios(context, radioListUrl);

            // An empty download skips the sync and the timestamp, and the task returns that empty
            // list.
            if (!radios.isEmpty()) {
                RadioDatabase.INSTANCE.syncRadios(contextRef.get(), radios);
                AlarmPreferences.setLastUpdateDate(contextRef.get(), currentTime);
                radios = RadioDatabase.INSTANCE.getAllRadios(contextRef.get());
            }
        }

        return radios;
    }

    @Override
    protected void onPreExecute() {
        // Started first, so that a load ended at once for lack of network is seen to finish.
        listener.onLoadStarted();
        super.onPreExecute();
    }
}
