/*
 * Drives the player panel, a collapsed bar and an expanded view that both show the current station
 * and its play state, together with stream details, volume and recording controls. Each button
 * gives haptic feedback and forwards to the host activity through PlayerControlListener. The
 * RadioService, RecordService and VolumeObserver listener callbacks update the views. Stream
 * metadata builds up in one StationInfo that refreshInfoText renders; stop, previous, next and the
 * idle and ended states clear it. The volume seek bar writes the music stream volume directly, and
 * the mute toggle saves and restores that volume.
 */
package fm.webradio.mobile.android.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;
import com.google.android.exoplayer2.source.hls.HlsTrackMetadataEntry;
import com.myradio.app.syria.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.webradio.mobile.android.model.Radio;
import fm.webradio.mobile.android.model.Recording;
import fm.webradio.mobile.android.model.StationInfo;
import fm.webradio.mobile.android.observer.VolumeObserver;
import fm.webradio.mobile.android.service.RadioService;
import fm.webradio.mobile.android.service.RecordService;
import fm.webradio.mobile.android.util.Utils;

import java.util.List;

/**
 * Fragment for media player
 *
 */
public class PlayerFragment extends Fragment implements RadioService.PlaybackListener, RecordService.RecordListener,
        VolumeObserver.VolumeListener {
    private TextView sliderRadioName;
    private ImageView sliderRadioLogo;
    private ImageButton sliderPlayButton;
    private ProgressBar sliderProgress;
    private ImageButton favoriteButton;
    private ImageButton shareButton;
    private TextView radioNameView;
    private TextView radioStateView;
    private TextView radioInfoView;
    private ImageView radioIconView;
    private ProgressBar progressView;
    private TextView recordStateView;
    private Chronometer recordChronometer;
    private AudioManager audioManager;
    private LinearLayout dragExpandedLayout;
    private LinearLayout dragCollapsedLayout;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton recordButton;
    private ToggleButton volumeToggle;
    private SeekBar volumeSeekBar;
    /**
     * The host activity, cast in onCreateView; every control button forwards to it.
     */
    private PlayerControlListener controller;
    /**
     * Stream volume captured when mute is switched on and restored through the seek bar when it is
     * switched off.
     */
    private int savedVolume;
    private final Handler handler = new Handler();
    /**
     * Hides the whole record status row; posted two seconds after a recording ends or fails, and
     * removed when a new recording starts or the fragment stops.
     */
    private final Runnable hideRecordStateTask = new Runnable() {
        @Override
        public void run() {
            recordStateWrapper.setVisibility(View.GONE);
        }
    };
    private LinearLayout recordStateWrapper;

    /**
     * Null until the first non-empty metadata arrives and again after resetMetadata. Fields from
     * separate entries build up in it, e.g. name and bitrate from the stream headers and later the
     * title from in-stream info.
     */
    private StationInfo metadata;

    /**
     * Last station reported by onRadioChanged; onFavoriteChanged compares against it.
     */
    private Radio currentRadio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        controller = (PlayerControlListener) getActivity();

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frg_player, container, false);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Lets the hardware volume keys change the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle b = getActivity().getIntent().getExtras();
        if (b != null && b.containsKey("volume")) {
            // An optional volume extra, given in percent, is scaled to the stream's range with
            // integer division, e.g. 50 with a maximum of 15 gives 750 / 100 = 7.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = ((b.getInt("volume") * maxVolume) / 100);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }

        // Must follow the audioManager lookup, since bindViews reads the stream's maximum and
        // current volume from it.
        bindViews(root);

        return root;
    }

    private void onPreviousClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Clears the metadata before switching stations, so the old station's text does not stay
        // on screen for the new one.
        resetMetadata();
        controller.previous();
    }

    private void onNextClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        resetMetadata();
        controller.next();
    }

    private void onRecordClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        controller.record();
    }

    private void onVolumeMuteChanged(CompoundButton buttonView, boolean isChecked) {
        buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Muting sets the seek bar to 0, and its listener then sets the stream volume to 0;
        // unmuting puts savedVolume back the same way before the mute flag is lifted.
        if (isChecked) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setProgress(0);
        } else {
            volumeSeekBar.setProgress(savedVolume);
        }
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isChecked);
    }

    private void resetMetadata() {
        metadata = null;
        refreshInfoText();
    }

    private void updateMetadata(Metadata newMetadata) {
        // A null or empty update changes nothing; otherwise only the first entry is read.
        if (newMetadata != null && newMetadata.length() != 0) {
            if (metadata == null) {
                metadata = new StationInfo();
            }
            Metadata.Entry entry = newMetadata.get(0);
            if (entry instanceof IcyHeaders) {
                IcyHeaders frame = (IcyHeaders) entry;
                metadata.setName(frame.name);
                metadata.setGenre(frame.genre);
                // The header bitrate is divided by 1000, so 128000 is stored as 128 and later
                // shown as 128 Kbits/s.
                metadata.setBitrate(frame.bitrate / 1000);
            } else if (entry instanceof IcyInfo) {
                IcyInfo frame = (IcyInfo) entry;
                metadata.setTitle(frame.title);
            } else if (entry instanceof HlsTrackMetadataEntry) {
                HlsTrackMetadataEntry frame = (HlsTrackMetadataEntry) entry;
                metadata.setTitle(frame.name);
                List<HlsTrackMetadataEntry.VariantInfo> variantInfos = frame.variantInfos;
                if (variantInfos != null && !variantInfos.isEmpty()) {
                    HlsTrackMetadataEntry.VariantInfo hlsEntry = variantInfos.get(0);
                    // Bitrate comes from the first variant only and is scaled the same way as the
                    // header bitrate.
                    metadata.setBitrate(hlsEntry.peakBitrate / 1000);
                }
            } else if (entry instanceof TextInformationFrame) {
                // Nothing to show for this entry type
            } else if (entry instanceof UrlLinkFrame) {
                // Nothing to show for this entry type
            } else {
                Log.e("== PlayerFragment ->", "--------> Not supported Metadata class: " +
                        entry.getClass().getSimpleName());
                // An unknown entry type clears the title so the text falls back to genre or name.
                metadata.setTitle("");
            }

            // Reached for every non-empty update, including the ID3 entry types that add nothing.
            refreshInfoText();
        }
    }

    private void updatePlaybackState(boolean playWhenReady, int playbackState) {
        // Sets the play/pause icons and spinners of both the bar and the expanded view; any state
        // other than the four handled here leaves them as they were.
        switch (playbackState) {
            case Player.STATE_IDLE:
                sliderPlayButton.setImageResource(R.drawable.btn_play);
                sliderProgress.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.btn_play);
                progressView.setVisibility(View.GONE);
                // Only the idle state puts the record icon back to its unpressed image.
                recordButton.setImageResource(R.drawable.btn_record);
                resetMetadata();
                break;
            case Player.STATE_BUFFERING:
                sliderPlayButton.setImageResource(R.drawable.btn_pause);
                sliderProgress.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.btn_pause);
                progressView.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                // Ready but paused shows the play icon; ready and playing shows pause.
                if (playWhenReady) {
                    sliderPlayButton.setImageResource(R.drawable.btn_pause);
                    playButton.setImageResource(R.drawable.btn_pause);
                } else {
                    sliderPlayButton.setImageResource(R.drawable.btn_play);
                    playButton.setImageResource(R.drawable.btn_play);
                }

                sliderProgress.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                break;
            case Player.STATE_ENDED:
                sliderPlayButton.setImageResource(R.drawable.btn_play);
                sliderProgress.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.btn_play);
                progressView.setVisibility(View.GONE);
                resetMetadata();
        }
        // The status text is updated for every state, whether handled above or not.
        radioStateView.setText(Utils.getPlayerStateText(getActivity(), playWhenReady, playbackState));
    }

    /**
     * Shows one of title, genre or name, in that priority, plus the bitrate; hides the view when
     * nothing is left.
     */
    private void refreshInfoText() {
        if (metadata != null) {
            StringBuilder sb = new StringBuilder();

            if (metadata.getTitle() != null && metadata.getTitle().length() != 0) {
                sb.append(metadata.getTitle());
            } else if (metadata.getGenre() != null && metadata.getGenre().length() != 0) {
                sb.append(metadata.getGenre());
            } else if (metadata.getName() != null && metadata.getName().length() != 0) {
                sb.append(metadata.getName());
            }

            // E.g. an empty title, the genre Jazz and a bitrate of 128 give the text Jazz - 128
            // Kbits/s. A bitrate above 1000 is divided by 1000 and labelled Mbits/s, and a bitrate
            // of 0 is left out.
            if (metadata.getBitrate() != 0) {
                if (sb.length() != 0) {
                    sb.append(" - ");
                }

                if (metadata.getBitrate() > 1000) {
                    sb.append(metadata.getBitrate() / 1000).append(" Mbits/s");
                } else {
                    sb.append(metadata.getBitrate()).append(" Kbits/s");
                }
            }

            // A null metadata and an all-empty result both hide the view and blank its text.
            if (sb.length() != 0) {
                radioInfoView.setVisibility(View.VISIBLE);
                radioInfoView.setText(sb.toString());
            } else {
                radioInfoView.setVisibility(View.GONE);
                radioInfoView.setText("");
            }
        } else {
            radioInfoView.setVisibility(View.GONE);
            radioInfoView.setText("");
        }
    }

    /**
     * Fills the collapsed bar and the expanded view with the same logo and name and hides both
     * spinners; the favourite icon follows the radio's flag.
     */
    private void showRadio(Radio r) {
        favoriteButton.setImageResource(r.isFavorite() ? R.drawable.img_btn_favorite_on :
                R.drawable.img_btn_favorite_off);

        ImageLoader.getInstance().displayImage(r.getLogo(), sliderRadioLogo, Utils.createImageOptions());
        sliderRadioName.setText(r.getName());
        sliderProgress.setVisibility(View.GONE);

        ImageLoader.getInstance().displayImage(r.getLogo(), radioIconView, Utils.createImageOptions());
        radioNameView.setText(r.getName());
        progressView.setVisibility(View.GONE);
    }

    private void scheduleHideRecordState() {
        // Posting again before the first post runs queues a second copy; removeCallbacks in
        // onRecordStarted and onStop clears every pending copy.
        handler.postDelayed(hideRecordStateTask, 2000);
    }

    private void bindViews(final ViewGroup root) {
        dragCollapsedLayout = root.findViewById(R.id.dragViewCollapsed);
        dragExpandedLayout = root.findViewById(R.id.dragViewExpanded);

        sliderRadioName = root.findViewById(R.id.sliderRadioName);
        sliderRadioLogo = root.findViewById(R.id.sliderRadioLogo);
        sliderProgress = root.findViewById(R.id.sliderProgress);
        sliderPlayButton = root.findViewById(R.id.sliderRadioPlay);
        sliderPlayButton.setOnClickListener(this::onSliderPlayClicked);
        favoriteButton = root.findViewById(R.id.btnRadioFavorite);
        favoriteButton.setOnClickListener(this::onFavoriteClicked);
        shareButton = root.findViewById(R.id.btnRadioShare);
        shareButton.setOnClickListener(this::onShareClicked);
        radioNameView = root.findViewById(R.id.radioName);
        radioStateView = root.findViewById(R.id.radioState);
        radioStateView.setSelected(true);
        radioInfoView = root.findViewById(R.id.radio_info);
        radioIconView = root.findViewById(R.id.radioIcon);
        progressView = root.findViewById(R.id.progress);
        recordStateView = root.findViewById(R.id.recordState);
        recordStateWrapper = root.findViewById(R.id.record_state_wrapper);
        recordChronometer = root.findViewById(R.id.record_chronometer);

        playButton = root.findViewById(R.id.btnPlay);
        playButton.setOnClickListener(this::onPlayButtonClicked);
        stopButton = root.findViewById(R.id.btnStop);
        stopButton.setOnClickListener(this::onStopClicked);
        previousButton = root.findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(this::onPreviousClicked);
        nextButton = root.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this::onNextClicked);
        recordButton = root.findViewById(R.id.btnRecord);
        recordButton.setOnClickListener(this::onRecordClicked);

        volumeSeekBar = root.findViewById(R.id.volumeSeekBar);
        // The bar's range is the stream's own 0 to maximum, so progress values are stream volumes
        // with no scaling.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar,int progress,boolean fromUser){
                // Every progress change is written to the stream volume, whether it comes from the
                // user or from setProgress calls in this class.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar){
                // Touching the bar while muted unchecks the toggle, which restores savedVolume
                // before the drag sets a new value.
                if (volumeToggle.isChecked()) {
                    volumeToggle.setChecked(false);
                }
            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar){
            }
        });

        // Looked up after the seek bar listener is set; that listener reads the toggle only on
        // touch, by which time it is assigned.
        volumeToggle = root.findViewById(R.id.btnVolume);
        volumeToggle.setOnCheckedChangeListener(this::onVolumeMuteChanged);
    }

    private void onSliderPlayClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        controller.playPause();
    }

    private void onFavoriteClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        controller.toggleFavorite();
    }

    private void onShareClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        controller.share();
    }

    private void onPlayButtonClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        controller.playPause();
    }

    private void onStopClicked(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Stop clears the metadata at once, before the controller is told.
        resetMetadata();
        controller.stop();
    }

    /**
     * Only one of the collapsed and expanded layouts is visible at a time.
     */
    public void showCollapsed() {
        dragCollapsedLayout.setVisibility(View.VISIBLE);
        dragExpandedLayout.setVisibility(View.GONE);
    }

    public void showExpanded() {
        dragCollapsedLayout.setVisibility(View.GONE);
        dragExpandedLayout.setVisibility(View.VISIBLE);
    }

    public void onFavoriteChanged(Radio radio) {
        // Only a change to the station now playing updates the icon; other stations are ignored.
        if (radio.equals(currentRadio)) {
            currentRadio.setFavorite(radio.isFavorite());
            favoriteButton.setImageResource(currentRadio.isFavorite() ? R.drawable.img_btn_favorite_on :
                    R.drawable.img_btn_favorite_off);
        }
    }

    // ----------------------------------------
    // --------- Callback methods -------------
    // ----------------------------------------

    // RadioService.PlaybackListener

    @Override
    public void onRadioChanged(Radio radio) {
        // Stored before the views are filled, so later favourite changes can be matched against
        // it.
        this.currentRadio = radio;
        showRadio(radio);
    }

    @Override
    public void onPlaybackStateChanged(Radio radio, boolean playWhenReady, int playbackState) {
        // The radio argument is not used; only the two state values drive the views.
        updatePlaybackState(playWhenReady, playbackState);
    }

    @Override
    public void onPlaybackError(Exception e) {
        final String errorMessage = e.getLocalizedMessage();
        // Errors are only logged, and only when they carry a message; the views stay as they are.
        if (errorMessage != null) {
            Log.e("== PlayerFragment ->", "=== onError: " + errorMessage);
        }
    }

    @Override
    public void onMetadataChanged(Metadata metadata) {
        updateMetadata(metadata);
    }

    // RecordService.RecordListener

    @Override
    public void onRecordStarted(Recording recording) {
        // A hide still pending from the previous recording must not hide this one.
        handler.removeCallbacks(hideRecordStateTask);
        // The chronometer counts from now, so it shows the elapsed recording time.
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        recordChronometer.setVisibility(View.VISIBLE);
        recordChronometer.start();
        recordStateWrapper.setVisibility(View.VISIBLE);
        recordStateView.setText(getString(R.string.media_player_state_record_starting));
        recordButton.setImageResource(R.drawable.img_btn_record_pressed);
    }

    @Override
    public void onRecordSaving(Recording recording) {
        // The timer stops and hides while the file is saved; the status row stays visible.
        recordChronometer.stop();
        recordChronometer.setVisibility(View.GONE);
        recordStateView.setText(R.string.media_player_state_record_saving);
    }

    @Override
    public void onRecordFinished(Recording recording) {
        // The status row stays for two seconds, then the hide task removes it.
        recordButton.setImageResource(R.drawable.img_btn_record);
        recordStateView.setText(R.string.media_player_state_record_finished);
        scheduleHideRecordState();
    }

    @Override
    public void onRecordError(Recording recording) {
        recordChronometer.stop();
        recordChronometer.setVisibility(View.GONE);
        recordButton.setImageResource(R.drawable.img_btn_record);
        recordStateView.setText(R.string.media_player_state_record_error);
        scheduleHideRecordState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a pending hide so it does not run after the fragment stops; the status row then
        // stays as it was.
        handler.removeCallbacks(hideRecordStateTask);
    }

    // ----------------------------------------
    // ------ Callback passed to Activity -----
    // ----------------------------------------

    public interface PlayerControlListener {
        /**
         * Implemented by the host activity; the fragment only forwards taps and does not change
         * playback itself.
         */
        void next();
        void toggleFavorite();
        void share();
        void stop();
        void previous();
        void playPause();
        void record();
    }

    @Override
    public void onVolumeChanged(final int volume) {
        // Follows volume changes made elsewhere; the seek bar listener then writes the same value
        // back to the stream.
        volumeSeekBar.setProgress(volume);
    }
}
