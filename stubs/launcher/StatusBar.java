package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's status bar: take() prints each notification that the app posted,
 * updated or cancelled since the last call: its id, title, text and the lines of its expanded view.
 */
class StatusBar {

    private Map<String, Notification> shown = new HashMap<>();

    void take(Application app) {
        Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            String key = (posted.getTag() == null ? "" : posted.getTag() + "/") + posted.getId();
            Notification notification = posted.getNotification();
            now.put(key, notification);
            if (shown.get(key) != notification) {
                List<String> text = lines(app, notification.contentView);
                CharSequence plain = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text.isEmpty() && plain != null) {
                    text.add(plain.toString());
                }
                text.add(0, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
                System.out.println("[status bar] notification " + key + ": " + String.join(" | ", text)
                        + (notification.bigContentView == null ? "" : " | expanded: " + lines(app, notification.bigContentView)));
            }
        }
        for (String key : shown.keySet()) {
            if (!now.containsKey(key)) {
                System.out.println("[status bar] notification " + key + " cancelled");
            }
        }
        shown = now;
    }

    /** The texts that a notification's view shows, in order. */
    private static List<String> lines(Application app, RemoteViews views) {
        List<String> lines = new ArrayList<>();
        if (views != null) {
            collect(views.apply(app, null), lines);
        }
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
