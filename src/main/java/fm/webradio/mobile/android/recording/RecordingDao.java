/*
 * Keeps recordings in two places that must agree: an .mp3 file in the app's external files
 * directory and a row in the SQLite record table reached through DatabaseHelper.
 * getRecordingFilePath names the file, and saveRecording needs that file to exist because it reads
 * its duration. getRecordings joins rows to the radio table, deleteRecording removes the row and
 * then the file, and deleteStrayFiles removes files that have no row. Each method opens and closes
 * its own helper.
 */
package fm.webradio.mobile.android.recording;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import fm.webradio.mobile.android.database.DatabaseHelper;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Recording;
import fm.webradio.mobile.android.util.DateFormats;
import fm.webradio.mobile.android.util.Utils;

import org.apache.commons.io.FileUtils;

public class RecordingDao implements AlarmScheduler {

    /**
     * Shared instance behind the private constructor, exposed through the AlarmScheduler
     * interface.
     */
    public static final AlarmScheduler instance = new RecordingDao();

    private RecordingDao() {
    }

    /**
     * Returns absolute paths of regular files ending in lowercase .mp3. A missing or empty
     * directory gives an immutable empty list, and an exception partway through returns the paths
     * gathered so far.
     */
    private List<String> listMp3Files(Context context) {
        List<String> files = Collections.emptyList();
        try {
            String recordingsDir = Utils.getRecordingsDir(context);
            File rootDir = new File(recordingsDir);
            File[] array = rootDir.listFiles();
            if (array == null || array.length == 0) {
                return files;
            }
            files = new ArrayList<>(array.length);
            for (File file : array) {
                if (file.isFile() && file.getName().endsWith(".mp3")) {
                    files.add(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    @Override
    public int saveRecording(Context context, Recording recording) {
        long recDuration = Utils.getMediaDuration(context, recording.getFilePath());
        // The end time is the start plus the file's playback length; if the length cannot be read
        // it is 0 and the end equals the start.
        Date endTime = new Date(recording.getStartTime().getTime() + recDuration);
        recording.setEndTime(endTime);

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();

        long rowId;
        ContentValues row = new ContentValues();
        row.put("name", recording.getName());
        // Times are stored as yyyyMMdd_HHmmss text, which getRecordings parses back with the same
        // format.
        row.put("startTime", DateFormats.fileNameFormat.format(recording.getStartTime()));
        row.put("endTime", DateFormats.fileNameFormat.format(recording.getEndTime()));
        row.put("filePath", recording.getFilePath());
        // getRecordings joins radio_id against radio._id, so the radio's row id is stored.
        row.put("radio_id", recording.getRadio().getId());

        // insert returns the new row id, or -1 on failure, and the int conversion keeps -1.
        rowId = database.insert("record", null, row);

        helper.close();

        return Long.valueOf(rowId).intValue();

    }

    @Override
    public String getRecordingFilePath(Context context, Radio radio, Date startTime) {
        String radioDir = Utils.getRecordingsDir(context);

        // replaceAll takes a regex, so the dot is escaped; a bare "." would match every character.
        // Example: "Jazz Hits 1.5" becomes "Jazz_Hits_1_5", giving
        // <dir>/Jazz_Hits_1_5-<yyyyMMdd_HHmmss>.mp3.
        String radioName = radio.getName().replaceAll(" ", "_").replaceAll("\\.", "_");
        String startTimeStr = DateFormats.fileNameFormat.format(startTime);
        return new StringBuilder(radioDir).append("/")
                .append(radioName).append("-")
                .append(startTimeStr).append(".mp3").toString();
    }

    @Override
    public boolean deleteRecording(Context context, Recording recording) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();

        int deleted = database.delete("record", "filePath=?", new String[]{recording.getFilePath()});

        helper.close();

        // The file is removed only when a row was deleted. False means there was no matching row
        // or the file could not be deleted.
        if (deleted > 0) {
            File recordingFile = new File(recording.getFilePath());
            return recordingFile.delete();
        }

        return false;
    }

    @Override
    public void deleteStrayFiles(Context context) {
        List<Recording> recordings = getRecordings(context);
        List<String> recordingFiles = new ArrayList<>(recordings.size());
        for (Recording recording : recordings) {
            recordingFiles.add(recording.getFilePath());
        }

        List<String> files = listMp3Files(context);
        for (String fileName : files) {
            // Exact string match, so a file stays only if its absolute path equals a stored
            // filePath; any other .mp3 there is deleted silently.
            if (recordingFiles.contains(fileName)) {
                continue;
            }
            FileUtils.deleteQuietly(new File(fileName));
        }
    }

    @Override
    public List<Recording> getRecordings(Context context) {
        List<Recording> recordings = Collections.emptyList();
        DatabaseHelper helper = new DatabaseHelper(context);

        SQLiteDatabase database = helper.getReadableDatabase();
        // Inner join, so recordings whose radio_id has no radio row are left out. The column
        // indexes below follow this select list.
        Cursor queryCursor = database.rawQuery("SELECT record._id, record.name, record.startTime, record.endTime, record.filePath, radio._id, radio.number, radio.name, radio.logo, record.radio_id " +
                "FROM record , radio " +
                "WHERE record.radio_id=radio._id", new String[]{});

        // With no rows, the immutable empty list is returned.
        if (queryCursor.moveToFirst()) {
            Recording recording = null;
            recordings = new ArrayList<>();
            try {
                while (!queryCursor.isAfterLast()) {
                    recording = new Recording();
                    recording.setId(queryCursor.getInt(0));
                    recording.setName(queryCursor.getString(1));
                    recording.setStartTime(DateFormats.fileNameFormat.parse(queryCursor.getString(2)));
                    recording.setEndTime(DateFormats.fileNameFormat.parse(queryCursor.getString(3)));
                    recording.setFilePath(queryCursor.getString(4));
                    Radio radio = new Radio();
                    radio.setId(queryCursor.getInt(5));
                    radio.setNumber(queryCursor.getInt(6));
                    radio.setName(queryCursor.getString(7));
                    radio.setLogo(queryCursor.getString(8));
                    recording.setRadio(radio);
                    recordings.add(recording);

                    queryCursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        queryCursor.close();
        helper.close();

        return recordings;
    }

}
