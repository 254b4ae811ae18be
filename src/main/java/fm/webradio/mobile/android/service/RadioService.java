/*
 * Wraps one ExoPlayer instance, built in onCreate and released in onDestroy. Clients bind, get the
 * service through Binder, set a callback, then a radio, then call play. Player events arrive here
 * through Player.Listener and are passed to the callback together with the current radio. Start
 * commands carry the close and pause requests.
 */
package fm.webradio.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;

import fm.webradio.mobile.android.model.Radio;

import java.util.List;

/**
 * Plays a station's stream with ExoPlayer and tells the callback of the station, the player's
 * state, its errors and the stream's metadata. Playback outlives the activity's binding: the
 * service starts itself when it plays, and "action_close" stops it.
 */
public class RadioService extends Service implements Player.Listener {

    public static final String ACTION_CLOSE = "action_close";
    public static final String ACTION_PAUSE = "action_pause";

    private final IBinder binder = new Binder();
    private SimpleExoPlayer player;
    /**
     * Called without a null check on each radio change and player event, so it must be set before
     * setRadio or play.
     */
    private PlaybackListener callback;
    private Radio radio;

    public class Binder extends android.os.Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    public interface PlaybackListener {
        void onRadioChanged(Radio radio);

        void onPlaybackStateChanged(Radio radio, boolean playWhenReady, int playbackState);

        void onPlaybackError(Exception e);

        void onMetadataChanged(Metadata metadata);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new SimpleExoPlayer.Builder(this).build();
        player.addListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and unknown actions fall through and change nothing.
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            stop();
            // Stops the player first, then ends the started state; the service lives on while
            // something is still bound to it.
            stopSelf();
        } else if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            pause();
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
        // Replaces the media item only; playback needs play, which prepares the item.
        player.setMediaItem(MediaItem.fromUri(radio.getUrl()));
        callback.onRadioChanged(radio);
    }

    public void play() {
        // Starting itself keeps the service alive after the activity unbinds, until ACTION_CLOSE
        // calls stopSelf.
        startService(new Intent(this, RadioService.class));
        player.prepare();
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    /**
     * True while playback is meant to run, buffering included.
     */
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        // Counts as playing when play is requested and the stream is still loading; paused, idle
        // or ended does not count.
        return player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        callback.onPlaybackStateChanged(radio, playWhenReady, playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        callback.onPlaybackError(error);
    }

    @Override
    public void onStaticMetadataChanged(List<Metadata> metadataList) {
        // Each static metadata entry goes to the callback as its own call, just like live metadata
        // in onMetadata.
        for (Metadata metadata : metadataList) {
            callback.onMetadataChanged(metadata);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        callback.onMetadataChanged(metadata);
    }
}
