package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * The app's notification channels and posted notifications, kept by the system
 * NotificationManager.
 */
public class NotificationHelper {

    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null when the app has no channel with this id.
     */
    public NotificationChannel getChannel(String channelId) {
        return notificationManager.getNotificationChannel(channelId);
    }

    public List<NotificationChannel> getNotificationChannels() {
        return notificationManager.getNotificationChannels();
    }

    public void createChannel(NotificationChannel channel) {
        notificationManager.createNotificationChannel(channel);
    }

    public void deleteChannel(String channelId) {
        notificationManager.deleteNotificationChannel(channelId);
    }

    /**
     * Lets the given package post notifications on this app's channels; the system offers this
     * from Android 10 on, earlier versions keep the app as the only poster.
     */
    public void setNotificationDelegate(String delegatePackage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            notificationManager.setNotificationDelegate(delegatePackage);
        }
    }

    public void notify(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }

    public void cancelAll() {
        notificationManager.cancelAll();
    }
}
