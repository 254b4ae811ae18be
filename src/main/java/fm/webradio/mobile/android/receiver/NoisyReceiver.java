/*
 * Turns the system's becoming-noisy broadcast into a pause command for RadioService.
 */
package fm.webradio.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import fm.webradio.mobile.android.service.RadioService;

/**
 * Pauses playback when the headphones are unplugged.
 */
public class NoisyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            Intent pauseIntent = new Intent(context, RadioService.class);
            pauseIntent.setAction(RadioService.ACTION_PAUSE);
            // The command arrives in RadioService.onStartCommand, which pauses the player without
            // stopping the service.
            context.startService(pauseIntent);
        }
    }
}
