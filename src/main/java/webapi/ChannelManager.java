/*
 * Keeps the app's notification channels and posts and cancels notifications through a lazily
 * created NotificationHelper. Construction makes sure two channels exist, one with sound and one
 * silent, whose ids are stored in WebApiSettings with a timestamp suffix. Android does not let an
 * app change a channel's sound or vibration once the channel exists. The reset methods therefore
 * delete the stored channel and create a new one under a fresh timestamped id, saving that id
 * back. Callers must read the id from settings after a reset rather than keep an old one.
 */
package webapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.telephony.LogUtil;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import notification.NotificationHelper;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;

public class ChannelManager extends ContextWrapper {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private NotificationHelper notificationManager;
    /**
     * Millisecond pattern in Android's off/on order: start at once, vibrate 250, pause 250,
     * vibrate 250.
     */
    public static final long[] DEFAULT_VIBRATION_PATTERN = {0, 250, 250, 250};

    public ChannelManager(Context base) {
        super(base);
        WebApiSettings prefs = WebApiSettings.getInstance();
        String serviceChannelId = prefs.getServiceChannel();
        Uri sound = null;
        boolean bypassDnd = true;
        boolean showLights = true;
        boolean showVibrate = true;
        // With no stored id, the settings of the fixed-id channel are carried over, every channel
        // of the app is deleted, and a fresh timestamped id is stored.
        if (TextUtils.isEmpty(serviceChannelId)) {
            NotificationChannel need_adapt_channel = getNotificationManager()
                    .getChannel("slnk_webapi_service_channel");
            if (need_adapt_channel != null) {
                sound = need_adapt_channel.getSound();
                bypassDnd = need_adapt_channel.canBypassDnd();
                showLights = need_adapt_channel.shouldShowLights();
                showVibrate = need_adapt_channel.shouldVibrate();
                deleteChannel("slnk_webapi_service_channel");
            }
            // Removes every channel, so the lookups below find none and create both channels anew.
            deleteAllChannels();
            serviceChannelId = "slnk_webapi_service_channel_" + System.currentTimeMillis();
            prefs.setServiceChannel(serviceChannelId);
        }

        // A stored id whose channel no longer exists, for instance after deleteAllChannels, is
        // recreated under that same id.
        NotificationChannel channel = getNotificationManager()
                .getChannel(serviceChannelId);
        if (channel == null) {
            channel = new NotificationChannel(serviceChannelId,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            // Uses the sound carried over from the fixed-id channel when one was found, otherwise
            // the default notification sound.
            channel.setSound(sound == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : sound, audioAttributes);
            channel.setBypassDnd(bypassDnd);
            channel.enableLights(showLights);
            channel.enableVibration(showVibrate);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Every creation path sets the notification delegate just before createChannel.
            getNotificationManager().setNotificationDelegate("com.imprivata.imda");
            getNotificationManager().createChannel(channel);
        }

        // The silent channel has its own stored id. Unlike the sounding channel, nothing is
        // carried over from its fixed-id predecessor.
        serviceChannelId = prefs.getNoSoundServiceChannel();
        if (TextUtils.isEmpty(serviceChannelId)) {
            channel = getNotificationManager()
                    .getChannel("slnk_webapi_no_sound_service_channel");
            if (channel != null) {
                deleteChannel("slnk_webapi_no_sound_service_channel");
            }
            serviceChannelId = "slnk_webapi_no_sound_service_channel_" + System.currentTimeMillis();
            prefs.setNoSoundServiceChannel(serviceChannelId);
        }

        channel = getNotificationManager().getChannel(serviceChannelId);
        if (channel == null) {
            channel = new NotificationChannel(serviceChannelId,
                    getString(R.string.push_notification), NotificationManager.IMPORTANCE_HIGH);
            // A null sound makes this channel silent; vibration and lights stay on.
            channel.setSound(null, null);
            channel.setBypassDnd(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().setNotificationDelegate("com.imprivata.imda");
            getNotificationManager().createChannel(channel);
        }
    }

    /**
     * Created on first use with the base context, so every method shares one helper.
     */
    private NotificationHelper getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = new NotificationHelper(getBaseContext());
        }
        return notificationManager;
    }

    /**
     * Turns a duration in milliseconds into a pattern. Zero returns the shared default array
     * itself, and below 1000 gives one pulse, for example 600 -> {0, 600}. From 1000 on, whole
     * seconds alternate vibrate and pause: 3000 -> {0, 1000, 1000, 1000} (on, off, on), and 2500
     * -> {0, 1000, 1000}, dropping the remainder.
     */
    private long[] buildVibrationPattern(int duration) {
        long[] pattern;
        if (duration == 0) {
            return DEFAULT_VIBRATION_PATTERN;
        } else if (duration < 1000) {
            pattern = new long[]{0, duration};
        } else {
            int durationInSeconds = duration / 1000;
            pattern = new long[durationInSeconds + 1];
            pattern[0] = 0;
            for (int index = 1; index <= durationInSeconds; index++) {
                pattern[index] = 1000;
            }
        }
        return pattern;
    }

    public void cancelAllNotifications() {
        LogUtil.logDebug("WebAPI", TAG, "cancelAllNotifications", null);
        getNotificationManager().cancelAll();
    }

    public void cancelNotification(int notificationId) {
        LogUtil.logDebug("WebAPI", TAG, "cancelNotification", "id:" + notificationId);
        getNotificationManager().cancel(notificationId);
    }

    public void createDefaultSoundChannel() {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The id is fixed and not stored in settings, so this channel is created once and no reset
        // method here replaces it.
        String channelId = "slnk_webapi_default_sound_service_channel";
        NotificationChannel channel = getNotificationManager()
                .getChannel(channelId);
        if (channel == null) {
            channel = new NotificationChannel(channelId,
                    getString(R.string.notif_channel_default), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.setBypassDnd(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().setNotificationDelegate("com.imprivata.imda");
            getNotificationManager().createChannel(channel);
        }
    }

    public void deleteAllChannels() {
        NotificationHelper helper = getNotificationManager();
        List<NotificationChannel> channels = helper
                .getNotificationChannels();
        // The list is fetched once before deleting and its size is cached, so each channel present
        // at the start is visited.
        for (int i = 0, len = channels.size(); i < len; i++) {
            helper.deleteChannel(channels.get(i).getId());
        }
    }

    public NotificationCompat.Builder createNotificationBuilder(String title,
                                                                String channelId, int smallIconResourceId) {
        // Auto-cancel off keeps the notification after a tap. Only-alert-once makes a repost under
        // the same id update silently instead of alerting again.
        return new NotificationCompat.Builder(this, channelId)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSmallIcon(smallIconResourceId)
                .setColor(getColor(R.color.welviro_blue))
                .setContentTitle(title);
    }


    public void resetNoSoundChannel(boolean vibrate, int duration) {
        // The same duration always maps to an equal array, which lets the check below compare
        // against the channel's current pattern.
        long[] pattern = buildVibrationPattern(duration);
        WebApiSettings prefs = WebApiSettings.getInstance();
        String serviceChannelId = prefs.getNoSoundServiceChannel();
        if (!TextUtils.isEmpty(serviceChannelId)) {
            NotificationChannel currentChannel = getNotificationManager().getChannel(serviceChannelId);
            // The channel is kept when its vibration flag and pattern already match, so the stored
            // id stays the same.
            if (currentChannel.shouldVibrate() == vibrate &&
                    currentChannel.getVibrationPattern() != null &&
                    Arrays.equals(currentChannel.getVibrationPattern(), pattern)) {
                LogUtil.logDebug("WebAPI", TAG, "resetWebAPINoSoundServiceChannel", "no need to create new channel");
                return;
            }
            // The old channel is removed before its replacement, so only one silent channel
            // remains.
            deleteChannel(serviceChannelId);
        }
        // Each reset needs a new id, because recreating a deleted id would bring back the old
        // channel's settings.
        serviceChannelId = "slnk_webapi_no_sound_service_channel_" + System.currentTimeMillis();
        prefs.setNoSoundServiceChannel(serviceChannelId);
        NotificationChannel channel = new NotificationChannel(serviceChannelId,
                getString(R.string.push_notification), NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.setBypassDnd(true);
        channel.enableVibration(vibrate);
        if (vibrate) {
            channel.setVibrationPattern(pattern);
        }
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().setNotificationDelegate("com.imprivata.imda");
        getNotificationManager().createChannel(channel);
    }

    /**
     * Resolves the ringtone tag to a URI, and falls back to the default notification sound when
     * that yields null. The channel is kept when sound, vibration flag and pattern all match;
     * otherwise it is replaced under a new id, and the chosen sound is saved as the push tone.
     */
    public void resetServiceChannel(boolean vibrate, String ringtoneTag, int duration) {
        Uri sound = WebAPIUtils.getRingtoneUri(getApplicationContext(), ringtoneTag,
                RingtoneManager.TYPE_NOTIFICATION);
        Uri defaultNotificationUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (sound == null) {
            sound = defaultNotificationUri;
        }
        long[] pattern = buildVibrationPattern(duration);

        WebApiSettings prefs = WebApiSettings.getInstance();

        String serviceChannelId = prefs.getServiceChannel();
        if (!TextUtils.isEmpty(serviceChannelId)) {
            NotificationChannel currentChannel = getNotificationManager().getChannel(serviceChannelId);
            if (currentChannel.getSound() != null && currentChannel.getSound().equals(sound)
                    && currentChannel.shouldVibrate() == vibrate &&
                    currentChannel.getVibrationPattern()!=null &&
                    Arrays.equals(currentChannel.getVibrationPattern(), pattern)) {
                LogUtil.logDebug("WebAPI", TAG, "resetWebAPIServiceChannel", "no need to create new channel");
                return;
            }
            // A reference check that holds after the fallback above, meaning no ringtone was asked
            // for. A new channel is then made only when vibration is on and its flag or pattern
            // differs, and it keeps the current channel's sound. Any other request without a
            // ringtone, such as vibrate false, leaves the channel as it is.
            if (sound == defaultNotificationUri) {
                if (vibrate && (vibrate != currentChannel.shouldVibrate() || currentChannel.getVibrationPattern()==null ||
                        !Arrays.equals(currentChannel.getVibrationPattern(), pattern))) {
                    sound = currentChannel.getSound();
                } else {
                    LogUtil.logDebug("WebAPI", TAG, "resetWebAPIServiceChannel", "no need to create new channel when no ringtone tag in script");
                    return;
                }
            }
            deleteChannel(serviceChannelId);
        }
        // Only the keep-current-sound branch can leave sound null; the push tone is then stored as
        // "None".
        if (sound != null) {
            prefs.setPushTone(sound.toString());
        } else {
            prefs.setPushTone("None");
        }
        serviceChannelId = "slnk_webapi_service_channel_" + System.currentTimeMillis();
        // The id is saved before the channel is built, so settings always name the channel being
        // created.
        prefs.setServiceChannel(serviceChannelId);

        NotificationChannel channel = new NotificationChannel(serviceChannelId,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(sound, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.setBypassDnd(true);
        // Without vibration, no pattern is set on the new channel.
        channel.enableVibration(vibrate);
        if (vibrate) {
            channel.setVibrationPattern(pattern);
        }
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().setNotificationDelegate("com.imprivata.imda");
        getNotificationManager().createChannel(channel);
    }

    public void deleteChannel(String channelId) {
        getNotificationManager().deleteChannel(channelId);
    }

    public void postNotification(int notificationId, NotificationCompat.Builder builder) {
        // A null builder posts nothing.
        if (builder != null) {
            getNotificationManager().notify(notificationId, builder.build());
        }
    }
}
