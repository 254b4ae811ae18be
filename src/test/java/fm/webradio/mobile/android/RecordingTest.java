/*
 * Tests recording against StationServer. Each test saves its own Radio rows and opens
 * RadioActivity through open, which sets the shared activity field every helper reads; it then
 * plays a row, expands the player panel and presses record. Results are checked in three places:
 * the recordState label, the files in Utils.getRecordingsDir and the rows RecordingDao returns.
 * STAND_IN's bytes are the reference content for both recorded and stored files. store writes
 * recordings directly for the list and deletion tests, which go through RecordingsActivity.
 */
package fm.webradio.mobile.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myradio.app.syria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.activity.RecordingsActivity;
import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Recording;
import fm.webradio.mobile.android.recording.RadioDatabase;
import fm.webradio.mobile.android.recording.RecordingDao;
import fm.webradio.mobile.android.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Root for logos and streams; radio appends logos/N.png or stream/N to it.
     */
    private static final String URL = "http://localhost:8765/";
    private static final File STAND_IN = new File("stubs/station/data/streams/1.mp3");
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioActivity activity;

    @Before
    public void startStations() throws Exception {
        StationServer.start();
    }

    @Test
    public void recordButtonRecordsPlayingStationUntilPressedAgain() throws Exception {
        // Nothing is granted yet, so the first record press asks for WRITE_EXTERNAL_STORAGE
        // instead of recording.
        open(radio(1, "Tone FM One"));
        play(0);
        record();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the test grants first and delivers
        // the result by hand with the request's own code. Granting first lets any check inside the
        // handler see the permission.
        grant();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(R.string.media_player_state_record_starting);
        assertTrue(activity.findViewById(R.id.recordState).isShown());
        assertTrue(activity.findViewById(R.id.record_chronometer).isShown());
        // One file larger than STAND_IN means the recording has written more bytes than that file
        // holds.
        TestHost.idleUntil(() -> files().length == 1 && files()[0].length() > STAND_IN.length());

        record();
        waitFor(R.string.media_player_state_record_finished);
        // The chronometer is hidden by the saving step.
        assertEquals(View.GONE, activity.findViewById(R.id.record_chronometer).getVisibility());
        File file = files()[0];
        byte[] stand = Files.readAllBytes(STAND_IN.toPath());
        // Only the first STAND_IN-length bytes are compared, since the recording runs longer;
        // those bytes must match exactly.
        assertArrayEquals(stand, Arrays.copyOf(Files.readAllBytes(file.toPath()), stand.length));
        assertEquals(1, stored().size());
        // The stored row points at the same absolute path as the file on disk.
        assertEquals(file.getAbsolutePath(), stored().get(0).getFilePath());
    }

    @Test
    public void recordingsScreenListsCleansStrayFilesAndDeletesOnLongPress() throws Exception {
        // Seconds are zero so the shown time ends in :00. The expected text gives the day, short
        // month and year, then a 24-hour time.
        Date start = new GregorianCalendar(2024, 0, 1, 9, 30, 0).getTime();
        File file = store(radio(1, "Tone FM One"), start);
        File stray = new File(file.getParent(), "stray.mp3");
        // This file sits in the recordings folder with no stored row, so opening the recordings
        // screen must delete it.
        Files.write(stray.toPath(), new byte[10]);

        open();
        shadowOf(activity).clickMenuItem(R.id.action_recordings);
        // The screen is built from the intent the menu click started, so it receives the same
        // extras the app passes.
        RecordingsActivity screen = Robolectric.buildActivity(RecordingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TestHost.idle(100);
        ListView list = screen.findViewById(R.id.recordings_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Tone FM One", text(row, R.id.name));
        assertEquals("01 Jan 2024 - 09:30:00", text(row, R.id.start_time));
        assertEquals("19 KB", text(row, R.id.duration));
        ImageView logo = row.findViewById(R.id.logo);
        // The wait ends only when the memory cache for that logo URL holds the same bitmap the
        // row's ImageView draws.
        TestHost.idleUntil(() -> MemoryCacheUtils.findCachedBitmapsForImageUri(URL + "logos/1.png",
                ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) logo.getDrawable()).getBitmap()));
        assertFalse(stray.exists());
        assertTrue(file.exists());

        // Touch coordinates are in the list's space, so the row's y offset is added to hit the
        // row's middle.
        float x = row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, with 200 ms to spare, fires the long press before
        // ACTION_UP. The long press must remove the adapter row, the stored row and the file.
        TestHost.idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, stored().size());
        assertFalse(file.exists());
    }

    @Test
    public void filesAreNamedListedByStationRowIdAndDeletedWithRow() throws Exception {
        Date start = new GregorianCalendar(2024, 0, 1, 9, 30, 5).getTime();
        // The file name replaces the space and the dot in "Radio F.M" with underscores. It then
        // appends the start as year, month and day, an underscore, hours, minutes and seconds,
        // then .mp3.
        assertEquals(Utils.getRecordingsDir(app) + "/Radio_F_M-20240101_093005.mp3",
                RecordingDao.instance.getRecordingFilePath(app, radio(9, "Radio F.M"), start));

        // Row id 1 holds station number 7: the list joins on the row id.
        File file = store(radio(7, "Seven"), start);
        List<Recording> listed = stored();
        assertEquals(1, listed.size());
        assertEquals("Seven", listed.get(0).getRadio().getName());
        // The start time must survive storage to the second.
        assertEquals(start, listed.get(0).getStartTime());

        // deleteRecording reports true and removes the file and the row together.
        assertTrue(RecordingDao.instance.deleteRecording(app, listed.get(0)));
        assertFalse(file.exists());
        assertEquals(0, stored().size());
    }

    @Test
    public void changingStationStopsAndStoresTheRecording() {
        // Granting before the first press skips the permission request, so recording starts at
        // once.
        grant();
        open(radio(1, "Tone FM One"), radio(2, "Classic Tones"));
        play(0);
        record();
        waitFor(R.string.media_player_state_record_starting);
        // Tapping another station during a recording ends it and stores it under the station that
        // was playing, keeping its file.
        tap(1);
        waitFor(R.string.media_player_state_record_finished);
        assertEquals("Classic Tones", text(R.id.radioName));
        assertEquals(1, stored().size());
        assertEquals("Tone FM One", stored().get(0).getName());
        assertTrue(new File(stored().get(0).getFilePath()).exists());
    }

    @Test
    public void recordWithNothingPlayingToastsAndRecordsNothing() {
        grant();
        open(radio(1, "Tone FM One"));
        play(0);
        // After stop, a record press must only show a toast and create no file.
        activity.findViewById(R.id.btnStop).performClick();
        TestHost.idleUntil(() -> text(R.id.radioState).equals(app.getString(R.string.media_player_state_idle)));
        record();
        assertEquals(app.getString(R.string.media_player_state_record_no_radio_playing), ShadowToast.getTextOfLatestToast());
        assertEquals(0, files().length);
    }

    @Test
    public void streamFailingMidwayShowsErrorAndStoresNothing() throws Exception {
        // A second server on another port serves the same data; stopping it cuts the stream in the
        // middle of the recording.
        StationServer relay = StationServer.start(new File("stubs/station/data"), 8779);
        grant();
        Radio relayed = radio(1, "Relay");
        relayed.setUrl("http://localhost:8779/stream/1");
        open(relayed);
        play(0);
        record();
        // Bytes are already being written before the relay stops, so the failure happens midway
        // rather than at connect.
        TestHost.idleUntil(() -> files().length == 1 && files()[0].length() > 0);
        relay.stop();
        waitFor(R.string.media_player_state_record_error);
        // On failure the chronometer is hidden, and no row is stored.
        assertEquals(View.GONE, activity.findViewById(R.id.record_chronometer).getVisibility());
        assertEquals(0, stored().size());
    }

    private Radio radio(int number, String name) {
        // Logo and stream URLs come from the number: radio(2, ...) gives URL + "logos/2.png" and
        // URL + "stream/2".
        return new Radio(number, name, URL + "logos/" + number + ".png", URL + "stream/" + number, number - 1, 1);
    }

    /** Saves the station and a recording of it holding the stand-in's bytes, as RecordService does. */
    private File store(Radio radio, Date start) throws Exception {
        ((RadioDatabase) RadioDatabase.INSTANCE).saveRadios(app, Arrays.asList(radio));
        Recording recording = new Recording();
        recording.setName(radio.getName());
        // The radio is read back from the database so it carries its row id. Index 0 is that radio
        // only when the database held no radios before.
        recording.setRadio(RadioDatabase.INSTANCE.getAllRadios(app).get(0));
        recording.setStartTime(start);
        recording.setFilePath(RecordingDao.instance.getRecordingFilePath(app, radio, start));
        // Files.copy without options fails if the target already exists, so each store needs a
        // fresh path.
        Files.copy(STAND_IN.toPath(), new File(recording.getFilePath()).toPath());
        RecordingDao.instance.saveRecording(app, recording);
        return new File(recording.getFilePath());
    }

    private File[] files() {
        // listFiles returns everything in the folder, so stray files count too.
        return new File(Utils.getRecordingsDir(app)).listFiles();
    }

    private List<Recording> stored() {
        return RecordingDao.instance.getRecordings(app);
    }

    private void open(Radio... radios) {
        ((RadioDatabase) RadioDatabase.INSTANCE).saveRadios(app, Arrays.asList(radios));
        // Saving before the build means the activity sees these radios at setup.
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        TestHost.idle(100);
    }

    /** Plays the station of that row and opens the player panel, where the record button is. */
    private void play(int row) {
        tap(row);
        TestHost.idleUntil(() -> text(R.id.radioState).equals(app.getString(R.string.media_player_state_ready_play)));
        expandPlayer();
    }

    /** Drags the player panel up, as a user does to reach the record button. */
    private void expandPlayer() {
        View panel = activity.findViewById(R.id.slidingLayout);
        // The touch starts 20 pixels above the panel's bottom edge and moves to the top in two
        // steps, 50 ms apart in event time.
        float x = panel.getWidth() / 2f, y = panel.getHeight() - 20;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, 0, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, x, 0, 0));
        // Waiting until btnRecord is shown confirms that the drag opened the panel.
        TestHost.idleUntil(() -> activity.findViewById(R.id.btnRecord).isShown());
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.all_radios_recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen. No idle follows.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private void record() {
        // No idle follows; callers wait on the record state or check the latest toast.
        activity.findViewById(R.id.btnRecord).performClick();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void waitFor(int recordState) {
        // The condition compares the recordState label with the localized string each time it is
        // checked.
        TestHost.idleUntil(() -> text(R.id.recordState).equals(app.getString(recordState)));
    }

    private String text(int id) {
        // Searches the whole decor view, so ids inside the sliding panel are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
