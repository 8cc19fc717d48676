/*
 * Receives push alerts as start intents, keeps them in an in-memory priority queue, copies each
 * change to a Room table on a background executor, and keeps the alert notification current
 * through AlertNotifier. Bound clients drive the queue through a Messenger: they peek at the head,
 * dismiss an alert, clear everything, interrupt a call or pass an integration request. When a new
 * alert becomes the head with priority 0, the service takes a wake lock and starts an unlock or
 * display screen in another package. On a locked device it asks the bound remote service for an
 * unlock screen, and CriticalAlertHandler acts on the reply. onCreate must run first, since it
 * creates the queue, the notifier and the binding that the other methods use.
 */
package com.welviro.slnkwebapi;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.welviro.slnkwebapi.room.modal.PushMessageEntity;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.activities.AlertMessageActivity;
import com.welviro.slnkwebapi.room.AppDatabase;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import app.push.TelephoneHandler;

import calrinix.CalriNix;
import calrinix.CalriNixManager;

import app.error.ServiceException;
import app.identity.IdentityFacade;
import app.telephony.LogUtil;
import app.model.ErrorCode;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.hc.core5.http.message.BasicNameValuePair;

import webapi.AlertInfo;
import webapi.PriorityComparator;
import webapi.BuildVersion;
import webapi.WebApiSettings;

/**
 * The handler fields below are built with Handler's no-argument constructor, so they use the
 * Looper of the thread that constructs the service, which for an Android service is the main
 * thread.
 */
public class PushMessageService extends Service {

    // static vars
    private static final String LOG_CATEGORY = "WebAPI";
    /* message ID sent to the session service to request the unlock screen */
    private static final int DEVICE_P2_MDA_ID = 119544169;
    /**
     * Package used in every ComponentName this class builds: the bound service, the display
     * activities and the unlock activity.
     */
    private static final String APPURL_PACKAGE_NAME = "com.cisco.appurl";


    /**
     * The lookup runs inside this class's static initializer, so lookupClass() is this class and
     * the tag is its simple name.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    // Service
    private AlertNotifier alertNotifier;

    /**
     * Null until onCreate; its head, as ordered by PriorityComparator, decides which alert is
     * shown and which settings the notification uses.
     */
    private PriorityQueue<AlertInfo> messageQueue;

    /**
     * Non-null only while the remote service is connected; the connection callbacks below are the
     * only code that sets or clears it.
     */
    private Messenger remoteMessenger = null;
    /**
     * When the remote service connects, any unlock request deferred by extractAndQueueMessage is
     * sent now.
     */
    private final ServiceConnection criticalAlertConnection = new ServiceConnection() {
        private final String connectionTag = TAG + ".mCriticalAlertConnection";

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            remoteMessenger = new Messenger(iBinder);

            // The flag is a boolean, so several critical alerts that arrive while unbound collapse
            // into one request here.
            if (criticalAlertPending) {
                Message msg = Message.obtain(null, DEVICE_P2_MDA_ID, 0, 0);
                msg.replyTo = unlockReplyMessenger;
                try {
                    remoteMessenger.send(msg);
                } catch (RemoteException remoteException) {
                    LogUtil.logError(LOG_CATEGORY, connectionTag, "onServiceConnected", "Critical Alert failure: " + remoteException.getMessage());
                }
                // Cleared even when send threw, so a failed request is not retried on the next
                // connection.
                criticalAlertPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // While disconnected, extractAndQueueMessage sets criticalAlertPending instead of
            // sending.
            remoteMessenger = null;
        }
    };
    private boolean criticalAlertPending = false;

    /**
     * Never returns null: an empty queue yields a new, empty AlertInfo each call, so two peeks of
     * an empty queue return different objects.
     */
    private synchronized AlertInfo peekMessage(){

        AlertInfo msg = messageQueue.peek();

        if(msg == null){
            msg = new AlertInfo();
        }

        return msg;
    }

    private void removeAllMessagesFromDb() {
        LogUtil.logDebug(LOG_CATEGORY, TAG, "removeAllMessagesFromDB", "");

        // AsyncTask.execute(Runnable) uses the serial default executor, so this delete runs after
        // any insert or delete queued before it.
        AsyncTask.execute(this::deleteAllMessages);
    }

    private void removeMessageFromDb(AlertInfo msg) {
        LogUtil.logDebug(LOG_CATEGORY, TAG, "removeMessageFromDB", "");

        // Built with the same field mapping as storeMessageToDb, from an alert that a client may
        // have rebuilt from a Bundle.
        PushMessageEntity pushMessage = new PushMessageEntity();
        pushMessage.message = msg.getMessage();
        pushMessage.type = msg.getType();
        pushMessage.priority = msg.getPriority();
        pushMessage.timestamp = msg.getTime();
        pushMessage.volumeTag = msg.getVolume();
        pushMessage.vibrate = msg.isVibrate();
        pushMessage.ringtone = msg.getRingtone();
        pushMessage.duration = msg.getDuration();

        AsyncTask.execute( () -> deleteMessage(pushMessage));
    }


    /**
     * Used only when the display activity in the other package cannot be found; shows the local
     * alert screen with the unlock-phone text in mode 2.
     */
    private void showLockedPhoneAlert() {
        LogUtil.logInfo(LOG_CATEGORY, TAG, "ShowAlertWhenPhoneLockedAfterRestart", "Phone is locked");

        final Intent intent = new Intent(this, AlertMessageActivity.class);
        // NEW_TASK is needed because the activity is started from a Service context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_MESSAGE_SUMMARY", getString(R.string.unlock_phone_for_critical_msg));
        intent.putExtra("EXTRA_MESSAGE_MODE", 2);

        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Only when both hold is a session opened first; the operation has 500 ms, and on failure
        // it only logs, so no screen is started on that path.
        if (IdentityFacade.isAvailable(this) && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            CalriNixManager.getInstance(this)
                    .createOperation(calriNix -> openCriticalAlarmSession(intent, calriNix))
                    .setTimeout(500L)
                    .setFailureCallback(PushMessageService::logSessionOpenFailure)
                    .execute();
        } else {
            startActivity(intent);
        }
    }


    /**
     * Copies all eight alert fields into a new entity; the insert runs later on the serial
     * executor, after the caller has already added the alert to the queue.
     */
    private void storeMessageToDb(AlertInfo msg){

        LogUtil.logDebug(LOG_CATEGORY, TAG, "storeMessageToDB", "");

        PushMessageEntity pushMessage = new PushMessageEntity();
        pushMessage.message = msg.getMessage();
        pushMessage.type = msg.getType();
        pushMessage.priority = msg.getPriority();
        pushMessage.timestamp = msg.getTime();
        pushMessage.volumeTag = msg.getVolume();
        pushMessage.vibrate = msg.isVibrate();
        pushMessage.ringtone = msg.getRingtone();
        pushMessage.duration = msg.getDuration();


        AsyncTask.execute(() -> insertMessage(pushMessage));
    }

    /**
     * Acquire a short duration wake lock
     *
     * @param timeout wake lock timeout in milliseconds
     */
    private void acquireWakeLock(long timeout) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // No reference is kept, so the lock is released only by the timeout passed to acquire.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebAPI::PushMessageServiceWakelock");
        wakeLock.acquire(timeout);
    }

    /**
     * Empties the queue, the database table (asynchronously) and the notifier, then sends a
     * notification with zero count, priority and volume, no interrupt and no ringtone.
     */
    private void clearQueue(){
        messageQueue.clear();
        removeAllMessagesFromDb();
        alertNotifier.clearAlerts();
        alertNotifier.updateNotification(0, 0, 0, false, false, null,0);
    }

    /**
     * PriorityQueue.remove matches by equals, and callers pass an alert rebuilt from a client
     * Bundle. The database delete and the notification update run whether or not anything was
     * removed.
     */
    private synchronized void dismissMessage(AlertInfo alert) {

        final boolean result = messageQueue.remove(alert);

        LogUtil.logDebug(LOG_CATEGORY, TAG, "dismissMessage", "result of remove: " + result);

        removeMessageFromDb(alert);
        int size = messageQueue.size();
        // These defaults are used when the queue is now empty: priority 0, interrupt true, no
        // ringtone, duration 0, and getQueueVolume falls back to the settings volume.
        int priority = 0;
        boolean interrupt = true;
        String ringtone = null;
        int duration = 0;
        if (size > 0) {
            AlertInfo nextMessage = messageQueue.peek();
            if (nextMessage != null) {
                priority = nextMessage.getPriority();
                interrupt = nextMessage.isVibrate();
                ringtone = nextMessage.getRingtone();
                duration = nextMessage.getDuration();
            }
        }

        alertNotifier.removeAlert(alert);
        // The fourth argument is false here and true in enqueueMessage; it marks whether the
        // update comes from a newly added alert.
        alertNotifier.updateNotification(size, priority, getQueueVolume(), false, interrupt, ringtone, duration);
    }

    /**
     * The notification uses the new alert's priority, volume, vibrate, ringtone and duration, even
     * when the comparator does not put it at the head.
     */
    private synchronized void enqueueMessage(AlertInfo msg) {
        if (msg != null) {
            messageQueue.add(msg);
            int size = messageQueue.size();
            int priority = 0;
            if (size > 0) {
                priority = msg.getPriority();
            }

            alertNotifier.addAlert(msg);
            alertNotifier.updateNotification(size, priority, getMessageVolume(msg), true, msg.isVibrate(), msg.getRingtone(), msg.getDuration());
        }
    }

    /**
     * Missing extras fall back to type 1, priority 3, the current time, volume -1 (which
     * getMessageVolume replaces with the settings volume), vibrate on and duration 0.
     */
    private void extractAndQueueMessage(Intent intent) {
        final String message = intent.getStringExtra("message");
        final int type = intent.getIntExtra("type", 1);
        final int priority = intent.getIntExtra("priority", 3);
        final long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());
        final int volume = intent.getIntExtra("volumeTag", -1);
        final boolean vibrate = intent.getBooleanExtra("vibrate", true);
        final String ringtone= intent.getStringExtra("ringtone");
        final int duration = intent.getIntExtra("duration", 0);

        // Taken before the add so that the head can be compared by identity afterwards.
        final AlertInfo previousMessage = peekMessage();

        // A null message queues and stores nothing, so it leaves the head unchanged.
        if (message != null) {
            AlertInfo msg = new AlertInfo(message, type, priority, timestamp, volume);
            msg.setVibrate(vibrate);
            msg.setRingtone(ringtone);
            msg.setDuration(duration);
            msg.setLabels(
                getPriorityString(priority),
                WebAPIUtils.formatDateTime(timestamp)
            );
            storeMessageToDb(msg);
            enqueueMessage(msg);
        }

        // Example: the head has priority 1 and a priority 3 alert arrives; if the comparator keeps
        // the old head, both peeks return the same object and the method stops here.
        final AlertInfo currentMessage = peekMessage();
        // nothing more to do while the top message is unchanged; on an empty queue the two
        // placeholders differ, so a null message is checked too
        if (previousMessage == currentMessage || message == null) {
            return;
        }

        // priority 0 is critical
        boolean isCriticalAlert = currentMessage.getPriority() == 0;

        // try and wake up the display
        if (isCriticalAlert) {
            final Context appContext = getApplicationContext();
            // 5000 ms bounds how long the device stays awake while the screen below is started.
            acquireWakeLock(5000 /* ms timeout */);

            final ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

            // A locked device needs the remote service to open the unlock screen; otherwise the
            // display activity is started directly.
            if(IdentityFacade.isAvailable(appContext) && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
                try {
                    if (remoteMessenger != null) {
                        Message msg = Message.obtain(null, DEVICE_P2_MDA_ID);
                        // The remote service answers on unlockReplyMessenger, which
                        // CriticalAlertHandler serves.
                        msg.replyTo = unlockReplyMessenger;
                        remoteMessenger.send(msg);
                    } else {
                        criticalAlertPending = true;
                    }
                } catch (RemoteException e) {
                    LogUtil.logError(LOG_CATEGORY, TAG, "extractAndQueueMessage", e.getMessage());
                }
            } else {
                try {
                    final Intent iStart = new Intent();
                    // The activity class depends on BuildVersion.isLegacyDevice().
                    final String className = BuildVersion.isLegacyDevice() ? "com.welviro.slnkappurl.PushMessageDisplayUnlocked": "com.welviro.slnkappurl.PushMessageDisplay";
                    iStart.setComponent(new ComponentName(APPURL_PACKAGE_NAME, className));
                    iStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(iStart);
                } catch (ActivityNotFoundException e) {
                    LogUtil.logError(LOG_CATEGORY, TAG, "extractAndQueueMessage", e.getMessage());
                    // fallback method for showing a popup from a background service
                    showLockedPhoneAlert();
                }
            }
        }
    }

    /**
     * Example: a head volume of 7 returns 7; a head volume of -1, or an empty queue (-3), returns
     * the settings volume. Any other value, such as -2, is returned unchanged.
     */
    private int getQueueVolume() {
        // if the queue is not empty we get the volume of the peek message...
        int volume;
        if (messageQueue.size() != 0) {
            volume = messageQueue.peek().getVolume();
            LogUtil.logDebug(LOG_CATEGORY, TAG, "getNotificationVolume", " Volume from XML tag :" + volume);
        }
        // .. if not we assign the volume to -3 as no messages
        else {
            LogUtil.logDebug(LOG_CATEGORY, TAG, "getNotificationVolume", "Message is empty");
            volume = -3;
        }
        // if the volume in the XML tag is undefined or MsgQueue is empty
        // then check the volume in WebApiConfigHelper
        if (volume == -1 || volume == -3) {
            volume = WebApiSettings.getInstance().getWebapiVolume();
            LogUtil.logDebug(LOG_CATEGORY, TAG, "getNotificationVolume", " Volume from WebApiConfigHelper :" + volume);
        }
        return volume;
    }

    /**
     * Applies the same fallback rules as getQueueVolume, but to the given alert rather than to the
     * queue head.
     */
    private int getMessageVolume(AlertInfo alertInfo) {
        // if the queue is not empty we get the volume of the given message...
        int volume;
        if (messageQueue.size() != 0) {
            volume = alertInfo.getVolume();
            LogUtil.logDebug(LOG_CATEGORY, TAG, "getNotificationVolume", " Volume from XML tag :" + volume);
        }
        // .. if not we assign the volume to -3 as no messages
        else {
            LogUtil.logDebug(LOG_CATEGORY, TAG, "getNotificationVolume", "Message is empty");
            volume = -3;
        }
        // if the volume in the XML tag is undefined or MsgQueue is empty
        // then check the volume in WebApiConfigHelper
        if (volume == -1 || volume == -3) {
            volume = WebApiSettings.getInstance().getWebapiVolume();
            LogUtil.logDebug(LOG_CATEGORY, TAG, "getNotificationVolume", " Volume from WebApiConfigHelper :" + volume);
        }
        return volume;
    }

    /**
     * Maps 0 to 3 to the critical, high, important and normal labels; any other value, such as 7
     * or -1, is logged and labelled normal, so the empty initial string is never returned.
     */
    private String getPriorityString(int prio) {
        String priorityText = "";
        Resources resources = getApplicationContext().getResources();
        switch (prio) {
            case 0:
                priorityText = resources.getString(R.string.notif_critical);
                break;
            case 1:
                priorityText = resources.getString(R.string.notif_high);
                break;
            case 2:
                priorityText = resources.getString(R.string.notif_important);
                break;
            case 3:
                priorityText = resources.getString(R.string.notif_normal);
                break;
            default:
                LogUtil.logInfo(LOG_CATEGORY, TAG, "getPriorityString", "priority unknown, use normal as default");
                priorityText = resources.getString(R.string.notif_normal);
                break;
        }
        return priorityText;
    }

    /**
     * Runs as the operation body; if openSession throws ServiceException, the exception leaves
     * this method before the activity is started.
     */
    private void openCriticalAlarmSession(Intent intent, CalriNix calriNix) throws ServiceException {
        final UUID mdaSessionUuid = calriNix.openSession();
        intent.putExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID", mdaSessionUuid);
        startActivity(intent);
        LogUtil.logInfo(LOG_CATEGORY, TAG, "showAlertWhenPhoneLockedAfterRestart", "Critical Alarm session opened");
    }

    /**
     * Registered as the operation's failure callback, including for the timeout case; it only logs
     * the error code's name.
     */
    private static void logSessionOpenFailure(ErrorCode error) {
        LogUtil.logError(LOG_CATEGORY, TAG, "showAlertWhenPhoneLockedAfterRestart", "Failed to open Critical Alarm session. Error: " + error.name());
    }

    /**
     * Serves replies from the remote service to DEVICE_P2_MDA_ID requests; it holds only a
     * Context, which it uses to start the unlock activity.
     */
    private static class CriticalAlertHandler extends Handler {

        private final Context context;

        private CriticalAlertHandler(final Context context) {
          this.context = context;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 330097: {
                    // open the unlock screen activity after a short delay

                    final Intent iStart = new Intent();
                    iStart.setComponent(new ComponentName(APPURL_PACKAGE_NAME,
                                                          "com.welviro.slnkappurl.CriticalAlertUnlockActivity"));
                    iStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Message.getData() returns an empty Bundle when none was set, so a reply
                    // without a UUID starts the activity without the session extra.
                    Serializable mdaSessionUuid = msg.getData().getSerializable("ImdaSessionUuid");
                    if (mdaSessionUuid instanceof UUID) {
                        iStart.putExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID", (UUID) mdaSessionUuid);
                    }

                    // Each reply creates its own Timer, and the activity is started from the
                    // Timer's thread 2000 ms later; the Timer is then cancelled, ending its thread.
                    final Timer timer = new Timer();
                    final TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            context.startActivity(iStart);
                            timer.cancel();
                        }
                    };
                    timer.schedule(timerTask, 2000L /*ms*/);
                    break;
                }
                default:
                    // Codes other than 330097 go to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * The client protocol: 1 peeks and replies with code 1, 2 dismisses, 3 forwards an integration
     * request, 4 interrupts a call and 5 clears the queue. It is an inner class so that it can
     * reach the queue methods.
     */
    class ClientMessageHandler extends Handler {
        final Context context;

        public ClientMessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    LogUtil.logInfo(LOG_CATEGORY, TAG, "handleMessage", "peek requested");
                    // peekMessage never returns null, so a client asking about an empty queue
                    // still gets a reply carrying an empty alert.
                    AlertInfo firstMessage = peekMessage();
                    Bundle extras = firstMessage.toBundle();
                    Message data = Message.obtain(null, 1, 0, 0);
                    data.setData(extras);
                    try {
                        // Callers must set replyTo; only RemoteException, a dead client, is caught
                        // here.
                        msg.replyTo.send(data);
                    } catch (RemoteException e) {
                        LogUtil.logWarning(LOG_CATEGORY, TAG, "handleMessage", "Client that requested a message is now dead :" + e.toString());
                    }
                    break;

                case 2: {
                    LogUtil.logInfo(LOG_CATEGORY, TAG, "handleMessage", "dismiss requested");
                    // Rebuilt from the client's Bundle, so dismissMessage relies on equality, not
                    // identity.
                    AlertInfo dismissTarget = new AlertInfo(msg.getData());
                    dismissMessage(dismissTarget);
                    break;
                }
                case 5: {
                    LogUtil.logInfo(LOG_CATEGORY, TAG, "handleMessage", "Clear message queue");
                    clearQueue();
                    break;
                }
                case 4:
                    LogUtil.logInfo(LOG_CATEGORY,TAG, "handleMessage","Release player");
                    TelephoneHandler.getInstance().interruptCall();
                    break;
                case 3: {
                    Bundle bundle = msg.getData();
                    // Bundle.getInt and getBoolean return 0 and false for missing keys; duration
                    // gives its default of 0 explicitly.
                    int volume = bundle.getInt("volume");
                    int priority = bundle.getInt("priority");
                    boolean vibrate = bundle.getBoolean("vibrate");
                    int duration = bundle.getInt("duration", 0);
                    BasicNameValuePair pair = new BasicNameValuePair(bundle.getString("name"),
                            bundle.getString("value"));

                    // The outcome is only logged; the client gets no reply.
                    if (TelephoneHandler.getInstance().handleRequest(pair, volume, priority, vibrate, duration)) {
                        LogUtil.logInfo(LOG_CATEGORY,TAG, "handleMessage", "Integration Uri Handled");
                    } else {
                        LogUtil.logInfo(LOG_CATEGORY,TAG, "handleMessage", "Error Handling Integration Uri");
                    }

                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    // messenger to get other services response when opening the unlock screen
    private final Messenger unlockReplyMessenger = new Messenger(new CriticalAlertHandler(this));

    // messenger handed to bound clients
    private final Messenger clientMessenger = new Messenger(new ClientMessageHandler(this));

    @Override
    public void onCreate() {
        LogUtil.logDebug(LOG_CATEGORY, TAG, "onCreate", null);
        alertNotifier = new AlertNotifier(this.getBaseContext());
        // 10 is only the initial capacity; the queue grows as needed.
        messageQueue = new PriorityQueue<>(10, new PriorityComparator());

        final Intent criticalAlertIntent = new Intent();
        criticalAlertIntent.setComponent(new ComponentName(APPURL_PACKAGE_NAME, "com.welviro.slnkappurl.ImdaSessionUuidService"));
        // BIND_AUTO_CREATE starts the remote service if needed. Until onServiceConnected runs,
        // critical alerts are deferred through criticalAlertPending.
        bindService(criticalAlertIntent, criticalAlertConnection, Context.BIND_AUTO_CREATE);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the bindService call in onCreate. Only the in-memory queue is cleared, so the
        // stored rows stay in the database.
        unbindService(criticalAlertConnection);
        LogUtil.logInfo(LOG_CATEGORY, TAG, "onDestroy", "Service is going down");
        messageQueue.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base onStartCommand returns START_STICKY on current targets, so after a restart the
        // system may pass a null intent, which is skipped here.
        if (intent != null) {
            extractAndQueueMessage(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return clientMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The base returns false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    /**
     * Runs on the AsyncTask executor, off the main thread, where Room refuses queries by default.
     */
    private void insertMessage(PushMessageEntity pushMessage) {
        final AppDatabase db = AppDatabase.getInstance(this);
        db.pushMessageDao().insert(pushMessage);
    }

    private void deleteAllMessages(){
        final AppDatabase db = AppDatabase.getInstance(this);
        db.pushMessageDao().deleteAll();
    }

    /**
     * Which row is removed depends on how the DAO matches the entity built in removeMessageFromDb.
     */
    private void deleteMessage(PushMessageEntity pushMessage){
        final AppDatabase db = AppDatabase.getInstance(this);
        db.pushMessageDao().delete(pushMessage);
    }
}
