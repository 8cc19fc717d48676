/*
 * Plays one media URL at a time through a single shared MediaPlayer and reports progress to the
 * ResultReceiver given to the latest playMedia call. playMedia changes media volume and zen mode,
 * then prepares asynchronously. onPrepared starts playback, and onCompletion or onError call
 * stopPlayer, which resets the player and puts back the saved volume and zen mode. The saved
 * volume lives in this instance and the saved zen mode in static WebApiSettings fields, and
 * stopPlayer is the path that restores both.
 */
package webapi;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import app.telephony.LogUtil;

import com.cisco.webapi.R;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

/**
 * Handle operations for playing media.
 */


public class MediaPlayerHandler
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Single instance; the context from the first getInstance call is kept for all later calls.
     */
    private static MediaPlayerHandler instance;
    private final AudioManager audioManager;
    private final Context context;

    private final MediaPlayer mediaPlayer;
    private final WebApiSettings prefs;
    private ResultReceiver resultReceiver = null;
    /**
     * Reused for every result. Callbacks other than buffering clear it first, while buffering
     * updates and playMedia failures add keys on top of whatever is already there.
     */
    private final Bundle resultBundle = new Bundle();
    // -1 means there is no saved volume to restore
    private int originalVolume = -1;

    private MediaPlayerHandler(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        prefs = WebApiSettings.getInstance();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Music-stream attributes, matching the STREAM_MUSIC volume that is changed before play.
        mediaPlayer.setAudioAttributes(new AudioAttributes
                .Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
    }


    public static synchronized MediaPlayerHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerHandler(context);
        }
        return instance;
    }

    /**
     * Writes the saved volume back only when one was saved. It then always clears the saved volume
     * and the static zen-mode flags, writing the saved zen mode back, so the next play saves the
     * zen mode again.
     */
    private void restoreVolume() {
        LogUtil.logDebug("WebAPI", TAG, "setAudioVolumeAfterPlay", "Reset volume : " + originalVolume);

        if (originalVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        originalVolume = -1;
        WebApiSettings.notificationModifyZenMode = false;
        prefs.setZenMode(WebApiSettings.defaultZenMode);
        WebApiSettings.defaultZenMode = -1;
    }


    private void sendResult(int result) {
        if (null == resultReceiver)
            return;
        // With no receiver, the result is dropped.
        resultReceiver.send(result, resultBundle);
    }

    private void reportFileNotFound() {
        showToast(R.string.file_not_found);
        if (originalVolume == -1) stopPlayer();
    }

    private void reportMediaFailed() {
        showToast(R.string.media_failed);
        stopPlayer();
    }

    /**
     * volumeTag -1 takes the stored WebAPI volume percent, -2 keeps the saved volume, and any
     * other value is a percent of the stream maximum.
     */
    private void setVolumeBeforePlay(int volumeTag) {
        // Zen mode is saved and set to 1 only while the flag is clear. restoreVolume clears the
        // flag, so overlapping plays keep the first saved mode.
        if (!WebApiSettings.notificationModifyZenMode) {
            WebApiSettings.defaultZenMode = prefs.getZenMode();
            prefs.setZenMode(1);
            WebApiSettings.notificationModifyZenMode = true;
        }
        // Saved only when none is, so a play over a running one keeps the volume to go back to.
        if (originalVolume == -1) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        int maxAudioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        LogUtil.logDebug("WebAPI", TAG, "setAudioVolumeBeforePlay",
                "AudioPlayerHandler originalVolume: " + originalVolume
                        + ", MAX : " + maxAudioVolume + ", VOLUME TAG : " + volumeTag);
        int targetVolume;
        if (volumeTag == -1) {
            targetVolume = (int) (maxAudioVolume / 100.0 * prefs.getWebapiVolume());
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
        } else if (volumeTag == -2) {
            targetVolume = originalVolume;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
        } else {
            // Example: with a maximum of 15, tag 50 gives 7.5, truncated to 7.
            targetVolume = (int) (maxAudioVolume / 100.0 * volumeTag);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
        }
        LogUtil.logDebug("WebAPI", TAG, "setAudioVolumeBeforePlay", "Volume to set : " + targetVolume);
        // Stores the result back as a percent, so the example above stores 700 / 15 = 46, not 50.
        prefs.setMediaVolume(targetVolume * 100 / maxAudioVolume);
    }

    private void showToast(int resId) {
        Toast toast = Toast.makeText(context,
                resId,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showMediaFailedToast() {
        showToast(R.string.media_failed);
    }

    /**
     * Synchronized with stopPlayer, so a new play and a stop do not interleave on the player.
     */
    public synchronized void playMedia(String path, int volumeTag, ResultReceiver responseReceiver) {
        resultReceiver = responseReceiver;
        LogUtil.logDebug("WebAPI", TAG, "playMedia", null);
        // An invalid path fails before any volume or zen-mode change. The posted stop then only
        // clears the zen-mode flags, and is skipped while another playback holds a saved volume.
        if (path == null || path.isEmpty() || !URLUtil.isValidUrl(path)) {
            LogUtil.logError("WebAPI", TAG, "playMedia", "path is null or empty or invalid");

            resultBundle.putSerializable("exception", "path is null or empty.");
            sendResult(ResultCodes.MEDIA_FAIL);
            // Toast needs a looper thread; posting to the main looper lets this method run from
            // any thread.
            new Handler(Looper.getMainLooper()).post(this::reportFileNotFound);
            return;
        }
        // Volume and zen mode change from here on, so the failure paths below undo them through
        // reportMediaFailed.
        setVolumeBeforePlay(volumeTag);
        // Reset returns the player to idle, so setDataSource is allowed even while an earlier play
        // is running.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            // Returns at once. Playback begins in onPrepared, and errors during preparation arrive
            // in onError.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            LogUtil.logError("WebAPI", TAG, "playMedia",
                    "IllegalArgumentException: " + e);
            resultBundle.putSerializable("exception", e);
            sendResult(ResultCodes.MEDIA_FAIL);
            new Handler(Looper.getMainLooper()).post(this::reportMediaFailed);
        } catch (IOException e) {
            LogUtil.logError("WebAPI", TAG, "playMedia", "IOException: " + e);
            resultBundle.putSerializable("exception", e);
            sendResult(ResultCodes.MEDIA_FAIL);
            new Handler(Looper.getMainLooper()).post(this::reportMediaFailed);
        }
    }

    public synchronized void stopPlayer() {
        LogUtil.logDebug("WebAPI", TAG, "stopPlayer", null);
        try {
            // stop is called only while playing; the catch also covers isPlaying throwing when the
            // player is in the error state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when stop throws, so volume and zen mode are put back either way.
            mediaPlayer.reset();
            restoreVolume();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogUtil.logDebug("WebAPI", TAG, "onBufferingUpdate", "Percent:" + percent);
        resultBundle.putInt("percent", percent);
        sendResult(ResultCodes.MEDIA_UPDATE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.logDebug("WebAPI", TAG, "onCompletion", null);
        resultBundle.clear();
        sendResult(ResultCodes.MEDIA_COMPLETED);
        // The result is sent before stopPlayer resets the player.
        stopPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.logDebug("WebAPI", TAG, "onError", null);
        resultBundle.clear();
        resultBundle.putInt("what", what);
        resultBundle.putInt("extra", extra);
        sendResult(ResultCodes.MEDIA_ERROR);
        stopPlayer();
        new Handler(Looper.getMainLooper()).post(this::showMediaFailedToast);
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.logDebug("WebAPI", TAG, "onPrepared", null);
        resultBundle.clear();
        // Prepared is reported before playback starts.
        sendResult(ResultCodes.MEDIA_PREPARED);
        mediaPlayer.start();
        LogUtil.logDebug("WebAPI", TAG, "onPrepared", "started");
    }

    /**
     * Sent as the ResultReceiver result code; receivers must use the same numbers.
     */
    private static class ResultCodes {

        static final int MEDIA_FAIL = 1;
        static final int MEDIA_PREPARED = 2;
        static final int MEDIA_UPDATE = 3;
        static final int MEDIA_COMPLETED = 4;
        static final int MEDIA_ERROR = 5;
    }
}
