/*
 * Static helpers shared across screens: ad request and image loader setup, player state text,
 * playback position arithmetic, share, store and feedback intents, connectivity checks, and file
 * facts for recordings. The playback helpers work in whole seconds. RecordingDao relies on
 * getRecordingsDir and getMediaDuration. The class holds no state.
 */
package fm.webradio.mobile.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdRequest;
import com.myradio.app.syria.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.apache.commons.io.FileUtils;

import java.io.File;

import fm.webradio.mobile.android.model.Radio;

public class Utils {

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder()
                .build();
    }

    /**
     * Shows the same headphone image while loading, for an empty URI and on failure, so the view
     * always has an image.
     */
    public static DisplayImageOptions createImageOptions() {
        DisplayImageOptions.Builder builder = createImageOptionsBuilder();
        builder.showImageOnLoading(R.drawable.img_headphone);
        builder.showImageForEmptyUri(R.drawable.img_headphone);
        builder.showImageOnFail(R.drawable.img_headphone);
        return builder.build();
    }

    private static DisplayImageOptions.Builder createImageOptionsBuilder() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        // ARGB_4444 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
        // lower colour depth. Images are cached in memory and on disk.
        builder.bitmapConfig(Bitmap.Config.ARGB_4444);
        return builder;
    }

    /**
     * Returns an empty string when context is null or the state is not one of the four Player
     * states. Only READY uses isPlaying, to tell playing from paused.
     */
    public static String getPlayerStateText(Context context, boolean isPlaying, int playerState) {
        String stateText = "";
        if (context != null) {
            if (playerState == Player.STATE_IDLE) {
                stateText = context.getString(R.string.media_player_state_idle);
            } else if (playerState == Player.STATE_BUFFERING) {
                stateText = context.getString(R.string.media_player_state_buffering);
            } else if (playerState == Player.STATE_READY) {
                if (isPlaying) {
                    stateText = context.getString(R.string.media_player_state_ready_play);
                } else {
                    stateText = context.getString(R.string.media_player_state_ready_pause);
                }
            } else if (playerState == Player.STATE_ENDED) {
                stateText = context.getString(R.string.media_player_state_ended);
            }
        }
        return stateText;
    }

    public static String getRecordingsDir(Context context) {
        return context.getExternalFilesDir(null).getPath();
    }

    /**
     * Both values are cut to whole seconds before dividing, and the percent is truncated. Example:
     * 90500 ms of 181000 ms gives 90 / 181 * 100 = 49.7, returned as 49.
     */
    public static int getPlaybackPercent(long currentPosition, long totalDuration) {
        int currentSecs = (int) (currentPosition / 1000);
        int totalSecs = (int) (totalDuration / 1000);
        return Double.valueOf((double)currentSecs / (double)totalSecs * 100).intValue();
    }

    /**
     * The inverse of getPlaybackPercent, also in whole seconds. Example: 50 percent of 181000 ms
     * gives 181 secs and a seek of 90.5, truncated to 90 and returned as 90000 ms.
     */
    public static int percentToMillis(int percent, int totalDuration) {
        int totalSecs = totalDuration / 1000;
        double seek = percent / (double)100 * totalSecs;
        return ((int) seek) * 1000;
    }

    public static void shareApp(Context context) {
        // Passing null selects the generic app message instead of the station one.
        Utils.shareRadio(context, null);
    }

    public static Intent createDefaultShareIntent(Context context) {
        return createShareIntent(context, null);
    }

    /**
     * Both branches build the same store address from the package name. With a radio, the station
     * name is the first format argument of the listening-radio message; otherwise the generic
     * listening message is used.
     */
    public static Intent createShareIntent(Context context, Radio radio) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String subject;
        if (radio != null) {
            String appName = context.getString(R.string.app_name);
            String url = String.format("https://market.android.com/details?id=%s", context.getPackageName());
            subject = context.getString(R.string.app_sharing_listening_radio_message, radio.getName(), appName, url);
        } else {
            String appName = context.getString(R.string.app_name);
            String url = String.format("https://market.android.com/details?id=%s", context.getPackageName());
            subject = context.getString(R.string.app_sharing_listening_message, appName, url);
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        return shareIntent;
    }

    public static void shareRadio(Context context, Radio radio) {
        Intent shareIntent = createShareIntent(context, radio);
        String actionLabel = context.getString(R.string.action_share_label);
        // createChooser shows the app picker every time rather than letting a default app take
        // over.
        context.startActivity(Intent.createChooser(shareIntent, actionLabel));
    }

    public static void openAppInStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("https://market.android.com/details?id=%s", context.getPackageName()))));
    }

    public static void sendFeedbackEmail(Context context) {
        // ACTION_SENDTO with a mailto URI lets only email apps handle it. The subject carries the
        // app name and version, and the body starts empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:feedback@support.example"));
        String appName = context.getString(R.string.app_name);
        String appVersion = context.getString(R.string.app_version);
        String subject = context.getString(R.string.app_feedback_message_subject, appName, appVersion);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(emailIntent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so a later request can still
        // fail.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static void showConnectionError(Context context) {
        Toast.makeText(context, context.getString(R.string.app_connection_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Hours appear only when nonzero, and each part is zero-padded to two digits. Example: 3725000
     * ms is 1 h, 2 min, 5 s, giving "01:02:05"; 65000 ms gives "01:05".
     */
    public static String formatDuration(long durationMillis) {
        StringBuilder text = new StringBuilder();
        int hours = (int) (durationMillis / (60 * 60 * 1000));
        int mins = (int) ((durationMillis % (60 * 60 * 1000)) / (60 * 1000));
        int secs = (int) ((durationMillis % (60 * 1000)) / 1000);
        if (hours > 0) {
            text.append((hours < 10) ? "0" : "");
            text.append(hours);
            text.append(":");
        }
        text.append((mins < 10) ? "0" : "");
        text.append(mins);
        text.append(":");
        text.append((secs < 10) ? "0" : "");
        text.append(secs);
        return text.toString();
    }

    /**
     * @return duration in millis, or 0 if it cannot be read
     */
    public static long getMediaDuration(Context context, String file) {
        long duration = 0;
        MediaPlayer mp = null;
        try {
            // MediaPlayer.create returns null when the file cannot be opened, which leaves the
            // duration at 0. The player is released in finally in every case.
            mp = MediaPlayer.create(context, Uri.parse(file));
            if (mp != null) {
                duration = mp.getDuration();
            }
        } catch (Exception e) {
            Log.e("== Utils - ", "Error getting duration for file " + file);
        } finally {
            if (mp != null) {
                try {
                    mp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * A missing or unreadable file is reported as size 0 and still formatted by
     * byteCountToDisplaySize.
     */
    public static String getFileSizeText(String file) {
        long fileSize = 0;
        try {
            File recordingFile = new File(file);
            fileSize = FileUtils.sizeOf(recordingFile);
        } catch (Exception e) {
            Log.e("== Utils - ", "Error getting size of file " + file);
        }
        return FileUtils.byteCountToDisplaySize(fileSize);
    }

}
