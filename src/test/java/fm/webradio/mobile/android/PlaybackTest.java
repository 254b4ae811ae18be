/*
 * Drives RadioActivity end to end against the host that startHost brings up before every test.
 * openWithStations fetches the station list from the app's configured URL, stores it, drops one
 * entry, builds the activity and sets the shared activity field. text, click, tapStation and
 * waitForState all read that field, so openWithStations must run first in each test. Tests then
 * tap rows, press controls and wait on the state label, checking names, stream info,
 * RadioService's playing flag, volume, dialogs and intents. stateTextsAndMetadataKinds also calls
 * Utils and PlayerFragment directly.
 */
package fm.webradio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.hls.HlsTrackMetadataEntry;
import com.myradio.app.syria.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fm.webradio.mobile.android.activity.RadioActivity;
import fm.webradio.mobile.android.fragment.PlayerFragment;
import fm.webradio.mobile.android.recording.RadioDatabase;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.util.ActivityLauncher;
import fm.webradio.mobile.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The Robolectric application, used for strings, the database and AudioManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private RadioActivity activity;

    @Before
    public void startHost() throws Exception {
        TestHost.startHost();
    }

    private void openWithStations(ActivityController<RadioActivity> controller) {
        // The cast reaches fetchRadios, saveRadios and deleteRadios; getAllRadios is called on
        // INSTANCE without it elsewhere.
        RadioDatabase database = (RadioDatabase) RadioDatabase.INSTANCE;
        // Fetching, saving and deleting all happen before setup(), so the list is final before the
        // activity is created. The tests expect the resulting rows to start with Tone FM One,
        // Classic Tones and Night Jazz (offline), and to end with News Talk 24.
        database.saveRadios(context, database.fetchRadios(context, context.getString(R.string.app_radios_url)));
        database.deleteRadios(context, Collections.singletonList(5));
        activity = controller.setup().get();
        TestHost.idle(300);
    }

    private String text(int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A fixed 100 ms idle follows every click. Callers that need a specific outcome still wait
        // for it with waitForState or idleUntil.
        TestHost.idle(100);
    }

    private void tapStation(int row) {
        RecyclerView list = activity.findViewById(R.id.all_radios_recycler_view);
        // getChildAt counts attached child views, not adapter positions, so this only reaches rows
        // currently on screen. No idle follows, so callers wait afterwards.
        list.getChildAt(row).performClick();
    }

    private void waitForState(int stringId) {
        // The condition re-reads the label each time it is checked and compares it with the
        // localized text of that string resource.
        TestHost.idleUntil(() -> text(R.id.radioState).equals(activity.getString(stringId)));
    }

    @Test
    public void tapPlaysTheStationAndShowsItsStreamInfo() {
        openWithStations(Robolectric.buildActivity(RadioActivity.class));

        // The watcher is attached only after openWithStations, so texts set while opening are not
        // recorded. onTextChanged receives the label's full new text, so states holds every label
        // text in order.
        List<String> states = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.radioState)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                states.add(text.toString());
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        tapStation(0);
        waitForState(R.string.media_player_state_ready_play);
        // The first text after the tap must be the buffering text, showing that the label passes
        // through buffering before ready.
        assertEquals(activity.getString(R.string.media_player_state_buffering), states.get(0));
        // radio_info joins a title and a bitrate with " - ", as stateTextsAndMetadataKinds shows.
        // Here the title must be the station's name and the bitrate 32 Kbits/s.
        TestHost.idleUntil(() -> text(R.id.radio_info).startsWith("Tone FM One - "));

        assertEquals("Tone FM One", text(R.id.radioName));
        assertEquals("Tone FM One", text(R.id.sliderRadioName));
        assertTrue(text(R.id.radio_info).endsWith(" - 32 Kbits/s"));
        assertTrue(TestHost.radioService().isPlaying());
    }

    @Test
    public void controlsPauseStopAndStepThroughStationsRoundTheList() {
        openWithStations(Robolectric.buildActivity(RadioActivity.class));
        tapStation(0);
        waitForState(R.string.media_player_state_ready_play);

        // btnPlay pauses while playing and the slider's play button resumes, so both buttons act
        // on the same player.
        click(R.id.btnPlay);
        waitForState(R.string.media_player_state_ready_pause);
        click(R.id.sliderRadioPlay);
        waitForState(R.string.media_player_state_ready_play);

        // Trace round the list: from row 0, Tone FM One, previous wraps to the last row, News Talk
        // 24. The first next wraps back to Tone FM One, and the second gives row 1, Classic Tones.
        click(R.id.btnPrevious);
        assertEquals("News Talk 24", text(R.id.radioName));
        click(R.id.btnNext);
        click(R.id.btnNext);
        assertEquals("Classic Tones", text(R.id.radioName));
        // Waiting for ready after stepping shows that a station change keeps playback going.
        waitForState(R.string.media_player_state_ready_play);

        // Unlike pause, stop leads to the idle state, and the service reports that it is not
        // playing.
        click(R.id.btnStop);
        waitForState(R.string.media_player_state_idle);
        assertFalse(TestHost.radioService().isPlaying());
    }

    @Test
    public void playerFavoriteShareAndVolumeControls() {
        openWithStations(Robolectric.buildActivity(RadioActivity.class));
        tapStation(1);
        TestHost.idleUntil(() -> text(R.id.radioName).equals("Classic Tones"));

        click(R.id.btnRadioFavorite);
        // Index 1 of getAllRadios is the station tapped at row 1, so the stored order matches the
        // list's rows.
        assertTrue(RadioDatabase.INSTANCE.getAllRadios(context).get(1).isFavorite());

        click(R.id.btnRadioShare);
        // The share button starts a chooser whose EXTRA_INTENT carries the actual share; its text
        // names the current station.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Classic Tones"));

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = activity.findViewById(R.id.volumeSeekBar);
        // Seek bar progress maps one to one onto STREAM_MUSIC volume steps, even when it is set
        // from code rather than by the user.
        volume.setProgress(5);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        ToggleButton mute = activity.findViewById(R.id.btnVolume);
        // Muting drops the stream to 0, and unmuting restores the level held before, 5 here, so
        // that value is kept while muted.
        mute.performClick();
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mute.performClick();
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A volume change made elsewhere moves the slider.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // notifyChange is sent by hand so any observer registered on Settings.System.CONTENT_URI
        // is called; the test does not rely on setStreamVolume alone to do this.
        context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        TestHost.idle(100);
        assertEquals(9, volume.getProgress());
    }

    @Test
    public void stationWhoseStreamIsDownEndsStopped() {
        openWithStations(Robolectric.buildActivity(RadioActivity.class));

        tapStation(2);
        // The label may already read idle before the tap, so an immediate wait could pass without
        // any playback attempt. The fixed idle lets the attempt start and fail first.
        TestHost.idle(200);
        waitForState(R.string.media_player_state_idle);

        // The failed station stays selected; only playback ends.
        assertEquals("Night Jazz (offline)", text(R.id.radioName));
        assertFalse(TestHost.radioService().isPlaying());
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() {
        openWithStations(Robolectric.buildActivity(RadioActivity.class));
        tapStation(0);
        waitForState(R.string.media_player_state_ready_play);
        // The service instance is kept so its isPlaying flag can be read after the broadcast.
        RadioService service = TestHost.radioService();
        TestHost.deliverStartedServices(service);

        // ACTION_AUDIO_BECOMING_NOISY is the platform broadcast sent when audio is about to move
        // from headphones to the speaker. The app must answer with a pause, not a stop, so the
        // state becomes ready-pause rather than idle.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestHost.idle(100);
        TestHost.deliverStartedServices(service);

        waitForState(R.string.media_player_state_ready_pause);
        assertFalse(service.isPlaying());
    }

    @Test
    public void exitDialogCancelsMinimizesOrClosesTheService() {
        openWithStations(Robolectric.buildActivity(RadioActivity.class));
        tapStation(0);
        waitForState(R.string.media_player_state_ready_play);
        RadioService service = TestHost.radioService();
        TestHost.deliverStartedServices(service);

        // Back and the action_exit menu item both open the exit dialog. The negative button
        // cancels it; the neutral button minimizes with a toast, while the activity stays and the
        // service keeps playing.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.idle(100);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_minimize_message)));
        assertFalse(activity.isFinishing());
        assertTrue(service.isPlaying());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button closes the app: an exit toast shows, the activity finishes, and the
        // service stops itself, which the shadow records through isStoppedBySelf.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(100);
        TestHost.deliverStartedServices(service);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_exit_done_message)));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.isPlaying());
    }

    @Test
    public void startExtrasPlayTheStationAtTheVolumeShare() {
        // radioNumber is boxed, so Java chooses putExtra's Serializable overload over the int one.
        // volume is a plain int percentage.
        Intent intent = new Intent(context, RadioActivity.class)
                .putExtra("start", true)
                .putExtra("radioNumber", Integer.valueOf(4))
                .putExtra("volume", 40);
        openWithStations(Robolectric.buildActivity(RadioActivity.class, intent));

        waitForState(R.string.media_player_state_ready_play);
        // Station number 4 resolves to News Talk 24 in the fetched data.
        assertEquals("News Talk 24", text(R.id.radioName));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume share is integer arithmetic on the stream maximum: with a maximum of 15, 15 *
        // 40 / 100 gives 6.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void launchRadioPageShowsThatPageWithThePanelCollapsed() {
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class);
        openWithStations(controller);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.slidingLayout);
        // The panel is expanded first, so the final check proves that arriving on the page
        // collapses it.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        ActivityLauncher.launchRadioPage(activity, 1);
        // Robolectric only records the intent that launchRadioPage starts. Passing it to
        // controller.newIntent delivers it to the running activity through onNewIntent.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        // The long idle gives the page change and the panel movement room to finish.
        TestHost.idle(1000);

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.mainPager)).getCurrentItem());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
    }

    @Test
    public void stateTextsAndMetadataKinds() {
        // The last argument is an ExoPlayer playback state, where 3 is READY and 4 is ENDED. A
        // null context gives an empty string, and ready without play-when-ready gives the pause
        // text. 5 is not a state and gives an empty string.
        assertEquals("", Utils.getPlayerStateText(null, true, 3));
        assertEquals(context.getString(R.string.media_player_state_ready_pause), Utils.getPlayerStateText(context, false, 3));
        assertEquals(context.getString(R.string.media_player_state_ended), Utils.getPlayerStateText(context, true, 4));
        assertEquals("", Utils.getPlayerStateText(context, true, 5));

        openWithStations(Robolectric.buildActivity(RadioActivity.class));
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        // IcyHeaders takes bitrate, genre, name, URL, public flag and metadata interval. The info
        // shows the genre, not the name, and 800_000 bits per second reads as 800 Kbits/s.
        player.onMetadataChanged(new Metadata(new IcyHeaders(800_000, "Jazz", "Name", null, false, -1)));
        assertEquals("Jazz - 800 Kbits/s", text(R.id.radio_info));
        // An ICY title replaces the first part but keeps the bitrate learned from the headers.
        player.onMetadataChanged(new Metadata(new IcyInfo(new byte[0], "Song", null)));
        assertEquals("Song - 800 Kbits/s", text(R.id.radio_info));
        // A bitrate of 2_500_000 shows as 2 Mbits/s, so large rates switch to megabits and the
        // fraction is dropped rather than rounded.
        player.onMetadataChanged(new Metadata(new HlsTrackMetadataEntry(null, "Variant",
                Collections.singletonList(new HlsTrackMetadataEntry.VariantInfo(0, 2_500_000, null, null, null, null)))));
        assertEquals("Variant - 2 Mbits/s", text(R.id.radio_info));
        // State 1, IDLE, clears the info text entirely.
        player.onPlaybackStateChanged(null, false, 1);
        assertEquals("", text(R.id.radio_info));
    }
}
