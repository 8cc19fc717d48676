/*
 * Collects incoming alerts into four lists by priority and turns them into one custom summary
 * notification that ChannelManager posts or cancels. Callers change the lists with addAlert,
 * removeAlert or clearAlerts and then call updateNotification with the total count and the
 * priority to headline. That method may adjust ringer, zen mode and notification volume, picks a
 * title and large icon, and has buildNotification read all four lists to build the expanded rows.
 * It then attaches an activity intent and posts. The audio changes share the static WebApiSettings
 * fields notificationModifyZenMode and defaultZenMode with ZenModeResetTask, which undoes them.
 */
package com.welviro.slnkwebapi;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.UserManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.cisco.webapi.R;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedList;

import system.UserPresentReceiver;

import app.telephony.AlertType;
import app.telephony.LogUtil;
import app.telephony.SipCommand;

import webapi.AlertInfo;
import webapi.WebApiSettings;
import webapi.BuildVersion;
import webapi.ChannelManager;

/**
 * Keeps pending alerts in one list per priority and shows them as a single notification with id
 * 701. While an alert sounds it can raise the notification volume and change zen mode, then
 * restores both 3 seconds later.
 */
public class AlertNotifier {

    /**
     * Notification stream volume read just before updateNotification raises it.
     * scheduleVolumeReset uses it when no earlier reset task is queued.
     */
    private int originalVolume = -1;
    private final Context context;
    private final ChannelManager channelManager;
    private final WebApiSettings settings;
    private final AudioManager audioManager;
    private final Handler handler;
    /**
     * Holds at most one task, because scheduleVolumeReset polls before each offer and
     * ZenModeResetTask.run clears the queue.
     */
    private final LinkedList<ZenModeResetTask> resetQueue;
    /**
     * Simple class name found through a MethodHandles lookup, used as the tag in every log call
     * here.
     */
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The four lists match AlertInfo priorities 3, 1, 2 and 0 in declaration order, and each
     * ArrayList keeps arrival order and duplicates.
     */
    private final ArrayList<AlertInfo> normalAlerts = new ArrayList<>();
    private final ArrayList<AlertInfo> highAlerts = new ArrayList<>();
    private final ArrayList<AlertInfo> importantAlerts = new ArrayList<>();
    private final ArrayList<AlertInfo> criticalAlerts = new ArrayList<>();
    /**
     * A second ChannelManager, created lazily, that buildNotification uses to reset channels and
     * create builders. channelManager deletes and creates the default-sound channel and posts or
     * cancels.
     */
    private ChannelManager cachedHelper;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be constructed on
     * a thread that has one, and the reset tasks run on that thread.
     */
    AlertNotifier(Context context) {
        this.context = context;
        this.channelManager = new ChannelManager(context);
        this.settings = WebApiSettings.getInstance();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.handler = new Handler();
        this.resetQueue = new LinkedList<>();
    }

    /**
     * Builds the summary notification with one row per non-empty priority list. total is the count
     * shown, and iconId is the drawable decoded for the collapsed view's large icon.
     */
    private NotificationCompat.Builder buildNotification(final int total,
                                     final boolean allAreNew,
                                     final String priorityTitle,
                                     int iconId,
                                     boolean vibRequired,
                                     String ringtone,
                                     int duration) {

        // The collapsed view, the expanded tray, and the first row template. When criticalAlerts
        // is empty this first row is replaced unused by the next non-empty priority.
        RemoteViews remoteViewCollapsedNotification = new RemoteViews(this.context.getPackageName(),R.layout.collapsed_notification);
        RemoteViews remoteViewNotificationTray = new RemoteViews(this.context.getPackageName(), R.layout.expanded_notification);
        RemoteViews remoteViewNotificationItem = new RemoteViews(this.context.getPackageName(), R.layout.expanded_notification_item);

        remoteViewCollapsedNotification.setContentDescription(R.id.content_title, context.getResources().getString(R.string.notification_title));
        remoteViewCollapsedNotification.setContentDescription(R.id.content_text, context.getResources().getString(R.string.notification_content));
        remoteViewCollapsedNotification.setContentDescription(R.id.large_icon, context.getResources().getString(R.string.notification_icon));

        // Rows are added critical, high, important, normal, so the expanded view lists higher
        // priority first. With three critical alerts the row reads the critical label followed by
        // " - 3".
        if(!this.criticalAlerts.isEmpty() ) {
            remoteViewNotificationItem.setTextViewText(R.id.alert_type, context.getString(R.string.critical) + " - " + criticalAlerts.size());
            remoteViewNotificationItem.setImageViewResource(R.id.alert_icon, R.drawable.ic_critical);

            remoteViewNotificationItem.setContentDescription(R.id.alert_icon, context.getResources().getString(R.string.notification_alert_icon));
            remoteViewNotificationItem.setContentDescription(R.id.alert_type, context.getResources().getString(R.string.notification_alert_type));
            remoteViewNotificationTray.addView(R.id.notification_main, remoteViewNotificationItem);
            remoteViewNotificationTray.setContentDescription(R.id.big_icon, context.getResources().getString(R.string.notification_icon));
            remoteViewNotificationTray.setContentDescription(R.id.small_icon, context.getResources().getString(R.string.notification_icon));
        }

        if(!this.highAlerts.isEmpty() ) {
            // Each row gets a fresh RemoteViews so every row added to the tray keeps its own text
            // and icon.
            remoteViewNotificationItem = new RemoteViews(this.context.getPackageName(), R.layout.expanded_notification_item);
            remoteViewNotificationItem.setTextViewText(R.id.alert_type, context.getString(R.string.high) + " - " + highAlerts.size());
            remoteViewNotificationItem.setImageViewResource(R.id.alert_icon, R.drawable.ic_high);

            remoteViewNotificationItem.setContentDescription(R.id.alert_icon, context.getResources().getString(R.string.notification_alert_icon));
            remoteViewNotificationItem.setContentDescription(R.id.alert_type, context.getResources().getString(R.string.notification_alert_type));
            remoteViewNotificationTray.addView(R.id.notification_main, remoteViewNotificationItem);
            remoteViewNotificationTray.setContentDescription(R.id.big_icon, context.getResources().getString(R.string.notification_icon));
            remoteViewNotificationTray.setContentDescription(R.id.small_icon, context.getResources().getString(R.string.notification_icon));
        }

        if(!this.importantAlerts.isEmpty() ) {
            remoteViewNotificationItem = new RemoteViews(this.context.getPackageName(), R.layout.expanded_notification_item);
            remoteViewNotificationItem.setTextViewText(R.id.alert_type, context.getString(R.string.notif_important) + " - " + importantAlerts.size());
            remoteViewNotificationItem.setImageViewResource(R.id.alert_icon, R.drawable.ic_important);

            remoteViewNotificationItem.setContentDescription(R.id.alert_icon, context.getResources().getString(R.string.notification_alert_icon));
            remoteViewNotificationItem.setContentDescription(R.id.alert_type, context.getResources().getString(R.string.notification_alert_type));
            remoteViewNotificationTray.addView(R.id.notification_main, remoteViewNotificationItem);
            remoteViewNotificationTray.setContentDescription(R.id.big_icon, context.getResources().getString(R.string.notification_icon));
            remoteViewNotificationTray.setContentDescription(R.id.small_icon, context.getResources().getString(R.string.notification_icon));
        }

        if(!this.normalAlerts.isEmpty() ) {
            remoteViewNotificationItem = new RemoteViews(this.context.getPackageName(), R.layout.expanded_notification_item);
            remoteViewNotificationItem.setTextViewText(R.id.alert_type, context.getString(R.string.normal) + " - " + normalAlerts.size());
            remoteViewNotificationItem.setImageViewResource(R.id.alert_icon, R.drawable.ic_normal);

            remoteViewNotificationItem.setContentDescription(R.id.alert_icon, context.getResources().getString(R.string.notification_alert_icon));
            remoteViewNotificationItem.setContentDescription(R.id.alert_type, context.getResources().getString(R.string.notification_alert_type));
            remoteViewNotificationTray.addView(R.id.notification_main, remoteViewNotificationItem);
            remoteViewNotificationTray.setContentDescription(R.id.big_icon, context.getResources().getString(R.string.notification_icon));
            remoteViewNotificationTray.setContentDescription(R.id.small_icon, context.getResources().getString(R.string.notification_icon));
        }

        final String title = context.getResources().getString(R.string.title_welviro_alert);
        String contentTitle;
        String tickerText;

        String channelId;

        // Channels are reset before one is chosen below, so the chosen channel carries the current
        // vibration, ringtone and duration.
        ChannelManager helper = getCachedHelper();

        helper.resetServiceChannel(vibRequired, ringtone, duration);

        boolean isPushEnabled = settings.isPushRingtoneEnabled();
        NotificationCompat.Builder builderSound;
        // There are three outcomes. With push ringtone enabled, a present and unlocked user gets
        // the service channel, and anyone else gets the default-sound channel. With it disabled,
        // the no-sound channel is used.
        if(isPushEnabled) {
            LogUtil.logInfo("WebAPI", className, "update", "Ringtone enabled");
            // Both UserManager.isUserUnlocked and the static UserPresentReceiver.userPresent flag
            // must be true before the custom-sound service channel is used.
            final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            boolean userUnlocked = um.isUserUnlocked();

                    // If user is already logged In, create the custom ringtone channel
                if ((UserPresentReceiver.userPresent) && userUnlocked) {
                    // The default-sound channel is deleted whenever the service channel is chosen,
                    // so the two are not left side by side.
                    channelManager.deleteChannel("slnk_webapi_default_sound_service_channel");
                    channelId = WebApiSettings.getInstance().getServiceChannel();
                    builderSound = helper.createNotificationBuilder(title, channelId, R.drawable.ic_stat_webapi);

                } else {
                    //If user is not logged in, use default notification sound
                    channelManager.createDefaultSoundChannel();
                    // This literal must match the id deleted in the other branch.
                    channelId = "slnk_webapi_default_sound_service_channel";
                    builderSound = helper.createNotificationBuilder(title, channelId, R.drawable.ic_stat_webapi);
                }

        } else {
            LogUtil.logInfo("WebAPI", className, "update", "Ringtone disabled");
            // The no-sound channel is reset with vibration settings but no ringtone.
            helper.resetNoSoundChannel(vibRequired, duration);
            channelId = WebApiSettings.getInstance().getNoSoundServiceChannel();
            builderSound = helper.createNotificationBuilder(title, channelId, R.drawable.ic_stat_webapi);
        }

        // A total of 1 gives "1 " plus the singular string, and 4 gives "4 " plus the plural
        // string. The count comes from the caller, not from the lists.
        contentTitle = (total == 1) ? total + " " + context.getString(R.string.notif_one)
                    : total + " " + context.getString(R.string.notif_multi);
        builderSound.setSubText(contentTitle);

        // Both branches fill the collapsed view the same way except for the prefix. The ticker is
        // tickerText only for a new alert and the plain title otherwise.
        if(allAreNew) {
            tickerText   = context.getString(R.string.notif_ticker_newone) + " - " + priorityTitle;
            remoteViewCollapsedNotification.setTextViewText(R.id.content_title, context.getString(R.string.title_welviro_alert));
            remoteViewCollapsedNotification.setTextViewText(R.id.content_text, tickerText);
            remoteViewCollapsedNotification.setImageViewBitmap(R.id.large_icon, BitmapFactory.decodeResource(context.getResources(), iconId));
            builderSound.setTicker(tickerText);
        } else {
            tickerText   = context.getString(R.string.notif_one) + " - " + priorityTitle;
            remoteViewCollapsedNotification.setTextViewText(R.id.content_title, context.getString(R.string.title_welviro_alert));
            remoteViewCollapsedNotification.setTextViewText(R.id.content_text, tickerText);
            remoteViewCollapsedNotification.setImageViewBitmap(R.id.large_icon, BitmapFactory.decodeResource(context.getResources(), iconId));
            builderSound.setTicker(title);
        }

        // "msg" is the value of NotificationCompat.CATEGORY_MESSAGE. DecoratedCustomViewStyle lets
        // the system draw its header around the two custom views.
        builderSound.setColor(context.getResources().getColor(R.color.welviro_blue, context.getTheme()))
                    .setColorized(true)
                    .setCustomContentView(remoteViewCollapsedNotification)
                    .setCustomBigContentView(remoteViewNotificationTray)
                    .setNumber(total)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCategory("msg");
        return builderSound;
    }

    /**
     * Creates the helper on first use and returns that same instance on later calls.
     */
    private ChannelManager getCachedHelper() {
        ChannelManager helper = this.cachedHelper;
        if (helper == null) {
            helper = this.cachedHelper = new ChannelManager(this.context);
        }
        return helper;
    }

    /**
     * Restores STREAM_NOTIFICATION to the captured volume and the saved zen mode 3 s after an
     * alert and ends the burst.
     */
    private class ZenModeResetTask implements Runnable {
        /**
         * Level restored to the notification stream, passed on from the first task of a burst of
         * alerts.
         */
        private final int volume;

        public ZenModeResetTask(int volume) {
            this.volume = volume;
        }

        @Override
        public void run() {
            // Besides restoring volume and zen mode, clearing the flag and setting defaultZenMode
            // to -1 let the next alert capture zen mode afresh. Clearing the queue makes the next
            // scheduleVolumeReset start from originalVolume.
            LogUtil.logDebug("WebAPI", className, "resetZenModeAfterNOtificationPlay", "Resetting ZEN mode after Notification play tone to originalVol - " + volume);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
            WebApiSettings.notificationModifyZenMode = false;
            settings.setZenMode(WebApiSettings.defaultZenMode);
            WebApiSettings.defaultZenMode = -1;
            // Removes every callback and message on this handler, not just this task.
            handler.removeCallbacksAndMessages(null);
            resetQueue.clear();
        }

        public int getVolume() {
            return this.volume;
        }
    }

    /**
     * Carrying the queued task's volume keeps the level from before the first alert of a burst.
     * With volume 5 raised to 7, a second alert within 3 s reads 7 into originalVolume, but the
     * queued task holds 5, so the new task still restores 5.
     */
    private void scheduleVolumeReset() {
        LogUtil.logDebug("WebAPI", className, "resetSoundSettingsNotificationPlay", null);
        ZenModeResetTask zenModeResetTask = this.resetQueue.poll();
        if (zenModeResetTask != null) {
            int orgVol = zenModeResetTask.getVolume();
            LogUtil.logDebug("WebAPI", className, "resetSoundSettingsNotificationPlay", " Original sound from previous runnable : " + orgVol);
            zenModeResetTask = new ZenModeResetTask(orgVol);
        } else {
            zenModeResetTask = new ZenModeResetTask(this.originalVolume);
        }
        // updateNotification removed pending callbacks just before this call, so only this new
        // task stays posted.
        this.handler.postDelayed(zenModeResetTask, 3000 /* delay for 3 seconds */);
        this.resetQueue.offer(zenModeResetTask);
    }

    /** Add message to the pending list of its priority so we can build a notification for it.
     *
     * @param newMessage is the updated {@code AlertInfo} object.
     */
    public void addAlert(AlertInfo newMessage) {

        // A priority outside 0 to 3 matches no case and the alert is dropped. Adding the same
        // alert twice counts it twice in its row.
        switch (newMessage.getPriority())
        {
            case 0 : { // critical
                this.criticalAlerts.add(newMessage);
                break;
            }
            case 1 : { // high
                this.highAlerts.add(newMessage);
                break;
            }
            case 2 : { // important
                this.importantAlerts.add(newMessage);
                break;
            }
            case 3 : { // normal
                this.normalAlerts.add(newMessage);
                break;
            }
        }
    }

    /**
     * Clear existing list of messages.
     */
    public void clearAlerts() {

        // The notification is not changed until updateNotification is called again.
        this.criticalAlerts.clear();
        this.highAlerts.clear();
        this.importantAlerts.clear();
        this.normalAlerts.clear();
    }

    /**
     * Remove an alert from the pending list.
     * @param alert alert to remove.
     */
    public void removeAlert(AlertInfo alert)
    {
        // ArrayList.remove(Object) removes only the first element equal to the alert. The alert's
        // priority must be the one it had when added, or the wrong list is searched and nothing is
        // removed.
        switch (alert.getPriority())
        {
            case 0 : { // critical
                this.criticalAlerts.remove(alert);
                break;
            }
            case 1 : { // high
                this.highAlerts.remove(alert);
                break;
            }
            case 2 : { // important
                this.importantAlerts.remove(alert);
                break;
            }
            case 3 : { // normal
                this.normalAlerts.remove(alert);
                break;
            }
        }
    }

    /**
     * Posts the alert notification, or cancels it when there are no messages.
     * @param size number of messages
     * @param priority priority
     * @param volumePercent notification volume, in percent of the stream maximum
     * @param isNewMessage whether a message was just added
     * @param vibrate whether the alert vibrates
     * @param ringtone ringtone title
     * @param duration vibration duration in ms
     */
    void updateNotification(int size, int priority, int volumePercent,
                            boolean isNewMessage, boolean vibrate,
                            String ringtone, int duration) {

        // size is only logged and used for the count, while buildNotification builds rows from the
        // lists, so callers should keep the two consistent.
        LogUtil.logDebug("WebAPI", className, "update", "size=" + size);
        int iconId;
        if (size == 0) {
            LogUtil.logDebug("WebAPI", className, "update", "Message Queue Size : " + size);
            // A queued reset task is taken out of the queue but left posted, so it still runs and
            // restores audio. Callbacks are removed only when nothing was queued.
            ZenModeResetTask zenModeResetTask = this.resetQueue.poll();
            if (zenModeResetTask == null)
                this.handler.removeCallbacksAndMessages(null);
            channelManager.cancelNotification(701);
        }
        else {
            LogUtil.logDebug("WebAPI", className, "update", "NotificationTone enabled = " + settings.isPushRingtoneEnabled());
            // Make sure silence mode doesn't stomp us.
            if (settings.isPushRingtoneEnabled()) {

                int audioMode  = this.audioManager.getMode();
                // During a call or VoIP session the ringer and volume stay as they are. Only
                // priority 0 asks another package for an in-call alert tone, and other priorities
                // get no audio change.
                if ((audioMode == AudioManager.MODE_IN_COMMUNICATION) || (audioMode == AudioManager.MODE_IN_CALL)) {

                    // critical priority
                    if(priority == 0) {
                        // Delivered to the current user and only to receivers holding the named
                        // permission. Both call ids are set to -1.
                        final Intent ps = new Intent("cisco.intent.action.CALL_CONTROL");
                        ps.putExtra("cisco.intent.extra.command", SipCommand.SIPCMD_INCALL_ALERT_TONE.name());
                        ps.putExtra("cisco.intent.extra.callid", -1);
                        ps.putExtra("cisco.intent.extra.callid2", -1);
                        ps.putExtra("cisco.intent.extra.alert_type", AlertType.ALERT_TYPE_WEB_PUSH.name());
                        ps.setPackage("com.cisco.phone");
                        context.sendBroadcastAsUser(ps, android.os.Process.myUserHandle(), "cisco.permission.CALL_CONTROL");
                    }

                } else {
                    // A null default notification sound means there is nothing to play, so zen
                    // mode and volume are left unchanged.
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // Remove any pending reset alerts
                    handler.removeCallbacksAndMessages(null);

                    if (ringtoneUri == null) {
                        LogUtil.logInfo("WebAPI", className, "update", "SOUND IS NULL");
                    } else {

                        // Only the first alert of a burst saves the current zen mode, because the
                        // flag stays true until ZenModeResetTask runs. Later alerts therefore do
                        // not overwrite the saved mode with 1.
                        if (!WebApiSettings.notificationModifyZenMode) {
                            WebApiSettings.defaultZenMode = settings.getZenMode();

                            if (settings.isDoNotDisturbAccessGranted()) {
                                settings.setZenMode(1);
                                // The ringer is set to normal only when the saved mode differs
                                // from the mode 1 just set.
                                if (WebApiSettings.defaultZenMode != 1) audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                WebApiSettings.notificationModifyZenMode = true; // This flag is set to true for first time modification only.
                            }
                        }
                        // Without do-not-disturb access no volume change or reset task happens,
                        // and defaultZenMode is reset to -1.
                        if (settings.isDoNotDisturbAccessGranted()) {

                            // Read before scheduleVolumeReset so a new task built from
                            // originalVolume gets the pre-alert level.
                            this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                            this.scheduleVolumeReset();
                            LogUtil.logDebug("WebAPI", className, "update", "STREAM_NOTIFICATION : originalVolume " + originalVolume);

                            int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                            LogUtil.logDebug("WebAPI", className, "update", "STREAM_NOTIFICATION : MAX " + maxVolume);

                            // This is a percent of the stream maximum, truncated. With a maximum
                            // of 7 at 50 percent, 0.07 * 50 = 3.5, so the volume is set to 3. A
                            // volumePercent above 100 asks for more than the maximum.
                            double volumePerPercent = maxVolume / 100.0;
                            int setVolume = (int) (volumePerPercent * volumePercent);
                            LogUtil.logDebug("WebAPI", className, "update", "STREAM_NOTIFICATION : set Volume " + setVolume);

                            // Any exception is logged and dropped, so the notification is still
                            // posted at the unchanged volume.
                            try {
                                this.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, setVolume, 0);
                            } catch (Exception e) {
                                LogUtil.logDebug("WebAPI", className, "update", "update Exception:" + e.toString());
                            }
                        } else {
                            WebApiSettings.defaultZenMode = -1;
                        }
                    }
                }
            }

            String contentTitle;
            Resources res = this.context.getResources();
            // Any priority other than 0 to 2 shows as normal here, while addAlert ignores values
            // above 3.
            switch(priority)
            {
                case 0 : { // critical
                    contentTitle = res.getString(R.string.notif_critical);
                    iconId = R.drawable.critical;
                    break;
                }
                case 1 : { // high
                    contentTitle = res.getString(R.string.notif_high);
                    iconId = R.drawable.high;
                    break;
                }
                case 2 : { // important
                    contentTitle = res.getString(R.string.notif_important);
                    iconId = R.drawable.important;
                    break;
                }
                default : {
                    contentTitle = res.getString(R.string.notif_normal);
                    iconId = R.drawable.normal;
                    break;
                }
            }

            // isNewMessage becomes allAreNew, which picks the ticker text.
            NotificationCompat.Builder builder = this.buildNotification(size, isNewMessage, contentTitle, iconId,
                    vibrate, ringtone, duration);

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent();
            String notificationActivity;

            // The target activity is a component of another package, and the class depends on
            // BuildVersion.isLegacyDevice.
            if (!BuildVersion.isLegacyDevice()) {
                notificationActivity = "com.welviro.slnkappurl.PushMessageDisplay";
            } else
                notificationActivity = "com.welviro.slnkappurl.PushMessageDisplayUnlocked";

            resultIntent.setComponent(new ComponentName("com.cisco.appurl", notificationActivity));
            // With CLEAR_TOP and SINGLE_TOP, an instance already on top of its task is reused
            // instead of a new one being started.
            resultIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_UPDATE_CURRENT with request code 0 makes repeated calls refresh one
            // PendingIntent. The mutability flag is required by Android 12 and later.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, flags);
            builder.setContentIntent(resultPendingIntent);
            // The action opens the same activity as tapping the notification, and it has no icon.
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(null, this.context.getString(R.string.label_view_alert), resultPendingIntent).build();
            builder.addAction(action);

            // A non-ongoing notification can be swiped away by the user.
            builder.setOngoing(false);

            channelManager.postNotification(701, builder);

        // Logged only after a post. The size 0 path logs only at its start.
        LogUtil.logDebug("WebAPI", className, "notify", "size=" + size);
        }
    }
}
