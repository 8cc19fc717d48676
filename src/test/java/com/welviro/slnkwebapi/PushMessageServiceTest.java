/*
 * Drives PushMessageService under Robolectric in two ways: by starting it with alert intents, and
 * by sending Messenger messages to the binder it returns. The tests then check notification 701,
 * started activities, wake locks, notification volume, the interruption filter and the rows in the
 * app database. The first push creates the service controller, and every later push in the same
 * test reuses it, so one in-memory queue collects all of that test's alerts. After each start or
 * send the main looper is idled so that work the service posted runs before the asserts.
 * stopService destroys the service and switches the alert tone off, because the settings store
 * outlives a test.
 */
package com.welviro.slnkwebapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.activities.AlertMessageActivity;
import com.welviro.slnkwebapi.room.AppDatabase;
import com.welviro.slnkwebapi.room.modal.PushMessageEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push alerts handed to the service by startService, and the Messenger API its bound clients use.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {

    /**
     * Robolectric's application for this run; the settings, the system services and the service
     * under test all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Null until the first push, and one controller per test, so alerts pushed one after another
     * share the service's queue.
     */
    private ServiceController<PushMessageService> service;

    @After
    public void stopService() {
        // Tests that never push leave the controller null, so there is nothing to destroy.
        if (service != null) service.destroy();
        // The tone flag is persisted, so a tone test that left it on would make later tests change
        // the volume and the zen mode.
        SettingsProvider.getInstance(app).putBoolean("push_notification_ringtone_enable", false);
    }

    /**
     * Builds the start intent from the three extras the service reads: priority 0 is the critical
     * case in these tests and 3 a normal one, and the timestamp is what identifies the alert's
     * stored row.
     */
    private void push(String message, int priority, long timestamp) {
        push(new Intent(app, PushMessageService.class).putExtra("message", message)
                .putExtra("priority", priority).putExtra("timestamp", timestamp));
    }

    private void push(Intent intent) {
        if (service == null) {
            // Created only once; creating again would start a new instance with an empty queue.
            service = Robolectric.buildService(PushMessageService.class, intent).create();
        }
        // Delivers the intent to onStartCommand with flags 0 and start id 1, and idling afterwards
        // runs anything the service posted to the main thread.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored rows, read after the service's queued database work (a serial executor). */
    private List<Long> storedTimestamps() throws Exception {
        // The FutureTask hands both the rows and any exception from getAll back to the test thread
        // through get.
        FutureTask<List<Long>> read = new FutureTask<>(() -> {
            List<Long> timestamps = new ArrayList<>();
            for (PushMessageEntity row : AppDatabase.getInstance(app).pushMessageDao().getAll()) {
                timestamps.add(row.timestamp);
            }
            return timestamps;
        });
        AsyncTask.execute(read);
        // The 10 s bound turns a stuck executor into a TimeoutException instead of a hanging test.
        return read.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void pushAlertIsStoredAndNotified() throws Exception {
        push("Fire drill at noon", 3, 1001L);

        // Notification 701 carries the queue size in its number field: one queued alert gives 1.
        assertNotNull(shadowOf(notifications).getNotification(701));
        assertEquals(1, shadowOf(notifications).getNotification(701).number);
        assertTrue(storedTimestamps().contains(1001L));
        // a normal alert opens no screen
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void criticalAlertWakesAndOpensTheDisplayApp() {
        // Priority 0 takes the critical path, which starts an activity of the display app and
        // creates a wake lock.
        push("Evacuate", 0, 2001L);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.cisco.appurl", started.getComponent().getPackageName());
        assertTrue(started.getComponent().getClassName().startsWith("com.welviro.slnkappurl.PushMessageDisplay"));
        // isHeld shows the latest wake lock was acquired and not yet released when the push
        // returned.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // an alert that sorts below the critical head opens nothing more
        push("Lunch", 3, 2002L);
        // The critical alert stays at the head of the queue, so a normal alert pushed after it
        // starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void criticalAlertFallsBackToTheDialogWithoutTheDisplayApp() {
        // With checkActivities on, starting an activity that does not resolve throws, so the
        // display app counts as absent and the service must use its own dialog screen.
        shadowOf(app).checkActivities(true);

        push("Evacuate", 0, 3001L);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, AlertMessageActivity.class), started.getComponent());
        // Mode 2 is the dialog mode of AlertMessageActivity, and the summary is a fixed unlock
        // prompt from the resources, not the alert text.
        assertEquals(2, started.getIntExtra("EXTRA_MESSAGE_MODE", 0));
        assertEquals(app.getString(com.cisco.webapi.R.string.unlock_phone_for_critical_msg),
                started.getStringExtra("EXTRA_MESSAGE_SUMMARY"));
    }

    /** A push without a message on an empty queue is no (critical) alert. */
    @Test
    public void pushWithoutMessageDoesNothing() {
        // An intent with no extras at all: no message, priority or timestamp.
        push(new Intent(app, PushMessageService.class));

        assertNull(shadowOf(app).getNextStartedActivity());
        // No wake lock was created and no notification 701 was posted, so the push left no trace.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNull(shadowOf(notifications).getNotification(701));
    }

    @Test
    public void boundClientPeeksDismissesAndClears() throws Exception {
        // Three alerts: the critical one sorts ahead of the two normal ones, which gives the peek
        // below a known head.
        push("Evacuate", 0, 4001L);
        push("Lunch", 3, 4002L);
        push("Coffee", 3, 4003L);
        // onBind returns the binder of the service's Messenger, and wrapping it lets the test post
        // Messages straight to the service's handler.
        Messenger api = new Messenger(service.get().onBind(new Intent()));
        List<Bundle> replies = new ArrayList<>();
        // Replies land on the main looper, so they are in the list only after the next idle.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(reply.getData())));

        // what 1 asks for the head alert, which comes back as a Bundle to replyTo.
        Message peek = Message.obtain(null, 1);
        peek.replyTo = client;
        api.send(peek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Evacuate", replies.get(0).getString("message"));

        // what 2 dismisses the alert described by its data; sending back the peeked Bundle
        // unchanged matches the critical alert, so the count drops from 3 to 2 and its row goes.
        Message dismiss = Message.obtain(null, 2);
        dismiss.setData(replies.get(0));
        api.send(dismiss);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(notifications).getNotification(701).number);
        assertFalse(storedTimestamps().contains(4001L));

        // what 5 clears everything: the notification is cancelled and the remaining rows are
        // deleted.
        api.send(Message.obtain(null, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(701));
        assertFalse(storedTimestamps().contains(4002L));
    }

    /** Dismissing an alert that isn't queued leaves the queue and its rows as they are. */
    @Test
    public void dismissOfUnknownAlertKeepsTheQueue() throws Exception {
        push("Lunch", 3, 5001L);
        Messenger api = new Messenger(service.get().onBind(new Intent()));

        // The keys a dismiss is matched on are message, priority and "time", not the start
        // intent's "timestamp"; 5999 matches no queued alert.
        Bundle unknown = new Bundle();
        unknown.putString("message", "never sent");
        unknown.putInt("priority", 3);
        unknown.putLong("time", 5999L);
        Message dismiss = Message.obtain(null, 2);
        dismiss.setData(unknown);
        api.send(dismiss);
        shadowOf(Looper.getMainLooper()).idle();

        // The count stays 1 and the row stays, so an unmatched dismiss changes nothing.
        assertEquals(1, shadowOf(notifications).getNotification(701).number);
        assertTrue(storedTimestamps().contains(5001L));
    }

    /**
     * With the alert tone on, an alert raises the notification volume to its volume (in % of the
     * maximum) for 3 s; during a call a critical alert asks the phone for its in-call alert tone.
     */
    @Test
    public void alertToneFollowsVolumeAndCallState() {
        SettingsProvider.getInstance(app).putBoolean("push_notification_ringtone_enable", true);
        // Policy access lets the service change the interruption filter; without it the zen part
        // of the tone is not exercised.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 1 makes both the raise and the later restore visible.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

        // volumeTag is the tone volume as a percentage of the stream maximum.
        push(new Intent(app, PushMessageService.class).putExtra("message", "Lunch").putExtra("priority", 3)
                .putExtra("timestamp", 6001L).putExtra("volumeTag", 60));
        // Integer arithmetic: with a maximum of 7, for example, 7 * 60 / 100 gives 4.
        assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // Idling for 3 s runs the delayed restore the service posted, which puts the volume back
        // to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // With the audio mode set to in-call, the volume must not be raised during a call.
        audio.setMode(AudioManager.MODE_IN_CALL);
        push("Evacuate", 0, 6002L);
        // The volume stays at 1 during the call; the tone goes through the phone app instead.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // The service broadcasts a call-control command to the phone package, asking for its
        // in-call alert tone.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent ->
                "cisco.intent.action.CALL_CONTROL".equals(sent.getAction()) && "com.cisco.phone".equals(sent.getPackage())
                        && "SIPCMD_INCALL_ALERT_TONE".equals(sent.getStringExtra("cisco.intent.extra.command"))));
    }

    /** Priority-only do-not-disturb that suppresses visual effects: the alert tone is left alone. */
    @Test
    public void priorityModeWithSuppressedEffectsKeepsTheVolume() {
        SettingsProvider.getInstance(app).putBoolean("push_notification_ringtone_enable", true);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // A priority-only filter combined with a policy that suppresses the peek effect is the
        // case in which the service must not touch the tone.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        notifications.setNotificationPolicy(new NotificationManager.Policy(0, 0, 0,
                NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);

        push(new Intent(app, PushMessageService.class).putExtra("message", "Lunch").putExtra("priority", 3)
                .putExtra("timestamp", 7001L).putExtra("volumeTag", 60));
        // The volume stays at 1 and the filter stays priority-only.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
    }

    /** The alert tone lets all interruptions through for 3 s, then the user's zen mode is back. */
    @Test
    public void alertToneRestoresZenModeAfterwards() {
        SettingsProvider.getInstance(app).putBoolean("push_notification_ringtone_enable", true);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // Same filter, but the policy suppresses no effects, so the service is free to override
        // the zen mode for the tone.
        notifications.setNotificationPolicy(new NotificationManager.Policy(0, 0, 0, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);

        push(new Intent(app, PushMessageService.class).putExtra("message", "Lunch").putExtra("priority", 3)
                .putExtra("timestamp", 8001L).putExtra("volumeTag", 60));
        // While the tone plays, all interruptions are let through.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // After 3 s both the volume and the user's priority-only filter are back.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
    }
}
