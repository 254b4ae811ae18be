/*
 * Turns content change notifications into music volume reports: each onChange reads the current
 * STREAM_MUSIC level from AudioManager and passes it to the VolumeListener. It fires only after it
 * is registered with a ContentResolver, and callbacks run on the Handler given to the constructor.
 */
package fm.webradio.mobile.android.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {

	private Context context;

	public interface VolumeListener {
		void onVolumeChanged(int volume);
	}

	private VolumeListener listener;

	public VolumeObserver(Context context, Handler handler, VolumeListener listener) {
		super(handler);
		this.context = context;
		this.listener = listener;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		listener.onVolumeChanged(current);
	}

}
