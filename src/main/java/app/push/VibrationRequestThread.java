/*
 * A worker thread that hands a media target and volume tag to the shared MediaPlayerHandler,
 * passing along a ResultReceiver. When the player reports result code 2 and the zen mode setting
 * is not 2, the receiver triggers a one-shot vibration waveform derived from the configured
 * duration. interrupt stops the player and cancels any vibration.
 */
package app.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.lang.invoke.MethodHandles;

import app.telephony.LogUtil;
import webapi.ChannelManager;
import webapi.MediaPlayerHandler;
import webapi.WebApiSettings;

public class VibrationRequestThread extends Thread  {
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String target;
    private final int volumeTag;
    private final Context context;
    private MediaPlayerHandler client;
    private final boolean vibrateEnabled;
    private final int vibrateDuration;
    public final ResultReceiverHandler resultReceiver;
    /**
     * Results are delivered on the main looper, because the constructor builds this receiver with
     * a main-thread Handler.
     */
    private class ResultReceiverHandler extends ResultReceiver {
        private ResultReceiverHandler(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // vibrate on result code 2 unless zen mode 2 (no interruptions) is active
            if (resultCode == 2 && WebApiSettings.getInstance().getZenMode() != 2) {
                vibrate();
            }
        }
    }

    public VibrationRequestThread(String target, int volumeTag, Context context, boolean vibrateEnabled, int vibrateDuration) {
        // The receiver is created first; run passes it to playMedia so the player can report back.
        this.resultReceiver = new ResultReceiverHandler(new Handler(Looper.getMainLooper()));

        this.target = target;
        this.volumeTag = volumeTag;
        this.context = context;
        this.client = MediaPlayerHandler.getInstance(context);
        this.vibrateEnabled= vibrateEnabled;
        this.vibrateDuration = vibrateDuration;
    }

    /**
     * Builds waveform timings, which alternate off and on starting with an off delay. A duration
     * of 0 uses the shared default pattern, and a duration below 1000 ms gives one pulse of that
     * length. Longer durations use whole seconds: 2500 gives size 2, so {0,1000,1000}, which is
     * one second on and one second off, dropping the 500 ms remainder.
     */
    private long[] vibrationPattern(int duration){
        if (duration == 0){
            return ChannelManager.DEFAULT_VIBRATION_PATTERN;

        }
        if (duration < 1000)
            return new long[]{0, duration};
        else{
            int sizeOfPattern = (duration / 1000);
            long[] pattern = new long[sizeOfPattern + 1];
            pattern[0] = 0;
            for (int i = 1; i <= sizeOfPattern; i++){
                pattern[i] = 1000;
            }
            return pattern;
        }
    }

    private void cancelVibration(){
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Cancellation is attempted only on hardware that reports a vibrator.
        if (vibrator.hasVibrator())
            vibrator.cancel();
    }

    private void vibrate(){
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates only when the device has a vibrator and vibration was enabled at construction.
        if (vibrator.hasVibrator() && vibrateEnabled) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern(vibrateDuration), -1));
        }
    }


    @Override
    public void interrupt() {
        LogUtil.logDebug("WebAPI", className, "interrupt", "Thread interrupted");
        this.client.stopPlayer();
        cancelVibration();
    }

    @Override
    public void run() {
        super.run();
        LogUtil.logDebug("WebAPI", className, "run", null);
        // Playback is started on this thread; any vibration follows later through the result
        // receiver.
        this.client.playMedia(this.target, this.volumeTag, this.resultReceiver);
    }
}
