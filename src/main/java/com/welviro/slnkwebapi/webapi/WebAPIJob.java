/*
 * Runs an embedded HTTP and HTTPS server inside an Android service, and keeps a content-trigger
 * job scheduled on the enable/disable preference. onCreate builds one shared HttpProcessor and two
 * route tables gated by the web API and web access settings. It wraps each table in an HttpService
 * and creates, but does not start, one listener thread per transport. onStartCommand starts those
 * threads, then either rebuilds the routes for the change-handler action or registers the shortcut
 * widget receiver and replays stored push messages. onDestroy stops and joins both threads, clears
 * isRunning, stops the push service and cancels notifications.
 */
package com.welviro.slnkwebapi.webapi;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.room.AppDatabase;
import com.welviro.slnkwebapi.widgets.WebAppShortcutWidget;

import app.push.CallStateHandler;
import app.push.DeviceInfoHandler;
import app.push.HttpListener;
import app.push.HttpsServer;
import app.push.NetworkConfigHandler;
import app.push.PushRequestHandler;

import app.webhandler.DeviceLogsHandler;
import app.webhandler.LoginHandler;
import app.webhandler.LoginPageHandler;
import app.webhandler.RegistrationInfoHandler;
import app.webhandler.StreamingStatsHandler;
import app.webhandler.XsiProxyHandler;

import com.welviro.slnkwebapi.room.modal.PushMessageEntity;

import handlers.MoveRequestHandler;

import java.lang.invoke.MethodHandles;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.hc.core5.http.impl.DefaultConnectionReuseStrategy;

import org.apache.hc.core5.http.impl.io.DefaultClassicHttpResponseFactory;
import org.apache.hc.core5.http.impl.io.HttpService;
import org.apache.hc.core5.http.io.HttpRequestHandler;

import org.apache.hc.core5.http.protocol.HttpProcessor;
import org.apache.hc.core5.http.protocol.HttpProcessorBuilder;
import org.apache.hc.core5.http.protocol.RequestHandlerRegistry;
import org.apache.hc.core5.http.protocol.ResponseConnControl;
import org.apache.hc.core5.http.protocol.ResponseContent;
import org.apache.hc.core5.http.protocol.ResponseDate;
import org.apache.hc.core5.http.protocol.ResponseServer;

import app.telephony.LogUtil;

import webapi.BuildInfo;
import webapi.ChannelManager;
import webapi.WebApiSettings;

/*
 * HTTP integration code
 */
public class WebAPIJob extends JobService implements WebApiSettings.Callback {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Set to this service in onCreate and never cleared here, so getContext returns null before
     * the first onCreate.
     */
    private static Context appContext = null;
    /**
     * True from the end of onCreate until onDestroy; WebAPIReceiver reads it so that a boot or
     * forced-start broadcast does not start an already running service.
     */
    public static boolean isRunning = false;
    private HttpProcessor httpProcessor;
    private HttpService httpHandler;
    private HttpService httpsHandler;
    /**
     * One holder reused for both tables: after onCreate or resetKnownHandles it refers to the
     * HTTPS table, while httpHandler keeps its own reference to the HTTP one.
     */
    private RequestHandlerRegistry<HttpRequestHandler> knownHandles;
    private HttpListener httpConnector;
    private HttpsServer httpsConnector = null;
    private Thread httpThread;
    private Thread httpsThread = null;
    private WebApiSettings config;
    private final WebApiSettings.Callback configListener = null;
    /**
     * Created and registered in the first start command without the change-handler action, and
     * unregistered in onDestroy.
     */
    private WebAppShortcutWidget shortcutWidget;
    /**
     * Set on the background thread once stored messages have been replayed, so later plain start
     * commands do not replay them again.
     */
    private boolean messagesLoaded = false;

    /**
     * Needs httpHandler and httpsHandler to exist already, because each listener is built from one
     * of them; the threads are only created here, and startConnThreads starts them.
     */
    private void createConnectionObjects() {
        httpConnector = new HttpListener(this.httpHandler);
        httpThread = new Thread(httpConnector);
        httpsConnector = new HttpsServer(this.httpsHandler);
        httpsThread = new Thread(httpsConnector);
    }

    /**
     * Hands one stored message to the push message service as intent extras, one extra per entity
     * field, addressed by explicit package and class name.
     */
    private void sendPushMessage(PushMessageEntity msg) {
        Intent intent = new Intent();
        intent.setClassName("com.cisco.webapi", "com.welviro.slnkwebapi.PushMessageService");
        intent.putExtra("message", msg.message);
        intent.putExtra("type", msg.type);
        intent.putExtra("priority", msg.priority);
        intent.putExtra("timestamp", msg.timestamp);
        intent.putExtra("volumeTag", msg.volumeTag);
        intent.putExtra("vibrate", msg.vibrate);
        intent.putExtra("ringtone", msg.ringtone);
        intent.putExtra("duration", msg.duration);
        startService(intent);
    }

    /**
     * Reads every stored message and deletes them all before handing each one on, so each stored
     * row is sent at most once by this method; an empty table only sets messagesLoaded.
     */
    private void loadPersistedPushMessages () {
        List<PushMessageEntity> messages = AppDatabase.getInstance(this).pushMessageDao().getAll();
        LogUtil.logDebug("WebAPI", logTag, "loadPersistedPushMessages", "Messages count : " + messages.size());
        AppDatabase.getInstance(this).pushMessageDao().delete(messages);
        for (PushMessageEntity msg : messages) {
            sendPushMessage(msg);
        }
        messagesLoaded = true;
    }

    private void loadPersistedPushMessagesAsync() {
        LogUtil.logDebug("WebAPI", logTag, "loadPersistedPushMessages", "");
        // The database work runs on AsyncTask's shared executor, so the start command that calls
        // this returns without waiting for it.
        AsyncTask.execute(this::loadPersistedPushMessages);
    }

    /**
     * Swaps freshly built HttpService objects into the running listeners, so turning web API or
     * web access on or off changes the routes without restarting threads. It dereferences
     * httpConnector, so onCreate must have run first; the HTTPS side is skipped when its connector
     * is null.
     */
    private void
    resetKnownHandles() {
        LogUtil.logDebug("WebAPI", logTag, "resetKnownHandles", null);
        knownHandles = setUpHttpHandlers();
        this.httpHandler = new HttpService(this.httpProcessor, knownHandles, new DefaultConnectionReuseStrategy(), new DefaultClassicHttpResponseFactory());
        this.httpConnector.setHttpService(this.httpHandler);
        if (this.httpsConnector != null) {
            knownHandles = setUpHttpsHandlers();
            this.httpsHandler = new HttpService(this.httpProcessor, knownHandles, new DefaultConnectionReuseStrategy(), new DefaultClassicHttpResponseFactory());
            this.httpsConnector.setHttpService(this.httpsHandler);
        }
    }

    /**
     * A content-trigger job fires once per change under the preference URI for the enable/disable
     * key, descendants included, at most 500 ms after the change. Scheduling again with the same
     * fixed id replaces any pending job with that id.
     */
    public static void scheduleJob(Context context) {

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, WebAPIJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(1119891678, componentName);
        builder.addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                        Uri.parse("content://" + context.getPackageName() + "/boolean/preferences/" + context.getResources().getString(R.string.web_api_enable_disable)),
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                )
        );
        builder.setTriggerContentMaxDelay(500);
        JobInfo jobInfo = builder.build();
        scheduler.schedule(jobInfo);
    }

    /**
     * Builds the plain-HTTP route table. The polling and push routes are added only when the web
     * API is on, and the proxy, statistics and catch-all routes only when web access is on; with
     * both off the table is empty. It also assigns the result to knownHandles.
     */
    private RequestHandlerRegistry<HttpRequestHandler> setUpHttpHandlers() {
        knownHandles = new RequestHandlerRegistry<>();
        LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttp", "Setting up handlers");

        if (config.isWebApiEnabled()) {
            knownHandles.register(null, "/polling/networkHandler", new NetworkConfigHandler(this.getApplicationContext()));
            knownHandles.register(null, "/polling/callstateHandler", new CallStateHandler(this.getApplicationContext()));
            knownHandles.register(null, "/polling/deviceHandler", new DeviceInfoHandler(this.getApplicationContext()));
            knownHandles.register(null, "/push", new PushRequestHandler(this.getApplicationContext()));
            LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttp", "Set WEBAPI handlers");
        } else {
            LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttp", " WEBAPI disabled");
        }
        if (WebApiSettings.getInstance().isWebAccessEnabled()) {
            knownHandles.register(null, "/CGI/Execute", new XsiProxyHandler(this.getApplicationContext()));
            knownHandles.register(null, "/StreamingStatisticsX", new StreamingStatsHandler(this.getApplicationContext()));
            // The registry's pattern matcher prefers an exact path over this wildcard, so the two
            // routes above still win for their own paths.
            knownHandles.register(null, "/*", new MoveRequestHandler());
            LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttp", "Set Webserver handlers");
        }
        return knownHandles;
    }

    /**
     * Same layout as setUpHttpHandlers, but for HTTPS web access adds the login page, device logs
     * and registration info routes and a login catch-all. The login handler gets this service, not
     * the application context.
     */
    private RequestHandlerRegistry<HttpRequestHandler> setUpHttpsHandlers() {
        knownHandles = new RequestHandlerRegistry<>();
        LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttps", "Setting up handlers");

        if (config.isWebApiEnabled()) {
            knownHandles.register(null, "/polling/networkHandler", new NetworkConfigHandler(this.getApplicationContext()));
            knownHandles.register(null, "/polling/callstateHandler", new CallStateHandler(this.getApplicationContext()));
            knownHandles.register(null, "/polling/deviceHandler", new DeviceInfoHandler(this.getApplicationContext()));
            knownHandles.register(null, "/push", new PushRequestHandler(this.getApplicationContext()));
            LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttps", "Set WEBAPI handlers");
        } else {
            LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttps", " WEBAPI disabled");
        }
        if (WebApiSettings.getInstance().isWebAccessEnabled()) {
            knownHandles.register(null, "/authenticate", new LoginPageHandler(this.getApplicationContext()));
            knownHandles.register(null, "/deviceLogsAction", new DeviceLogsHandler());
            // Registering the wildcard before /regInfoAction does no harm, because an exact path
            // match takes priority over the pattern.
            knownHandles.register(null, "/*", new LoginHandler(this));
            knownHandles.register(null, "/regInfoAction", new RegistrationInfoHandler());
            LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttps", "Set Webserver handlers");
        } else {
            LogUtil.logInfo("WebAPI", logTag, "setKnownHandlesHttps", " Webserver disabled");
        }
        return knownHandles;
    }

    /**
     * The four interceptors add Date, Server, Content-Length or chunked Transfer-Encoding, and
     * Connection headers to every response of both services, which share this one processor.
     */
    private HttpProcessor buildHttpProcessor() {
        // Must run before any handler is built, because each one is built from httpProcessor.
        this.httpProcessor = HttpProcessorBuilder.create()
                .add(new ResponseDate())
                .add(new ResponseServer())
                .add(new ResponseContent())
                .add(new ResponseConnControl())
                .build();
        return this.httpProcessor;
    }

    /**
     * Starts the HTTP thread only if it is not alive. The HTTPS thread is started when new, or
     * replaced by a fresh listener and thread once it has terminated, because a Java Thread can be
     * started only once. The running flag in settings is then set.
     */
    private void startConnThreads() {
        String logPrefix = "startConnThreads";
        LogUtil.logInfo("WebAPI", logTag, logPrefix, "Starting" + " HTTP connection threads");
        if (!this.httpThread.isAlive()) this.httpThread.start();
        if (this.httpsThread != null) {
            if (this.httpsThread.getState() == Thread.State.NEW) this.httpsThread.start();
            else if (this.httpsThread.getState() == Thread.State.TERMINATED) {
                this.httpsConnector = new HttpsServer(this.httpsHandler);
                this.httpsThread = new Thread(this.httpsConnector);
                this.httpsThread.start();
            }
        }
        config.setWebApiRunning(true);
    }

    /**
     * Asks each listener to stop, then joins both threads, so the caller blocks until both accept
     * loops have ended. An interrupt during the join is logged and the running flag is cleared
     * anyway.
     */
    private void stopConnThreads() {
        String logPrefix = "stopConnThreads";
        LogUtil.logInfo("WebAPI", logTag, logPrefix, "Stopping HTTP connection threads");
        this.httpConnector.stop();
        if (this.httpsConnector != null) this.httpsConnector.stop();
        try {
            this.httpThread.join();
            if (this.httpsThread != null) this.httpsThread.join();
        } catch (InterruptedException e) {
            LogUtil.logError("WebAPI", logTag, logPrefix, "InterruptedException:" + e.toString());
        }
        config.setWebApiRunning(false);
    }

    /**
     * Addresses the same explicit component that sendPushMessage starts.
     */
    private void stopPushService() {
        Intent intent = new Intent();
        intent.setClassName("com.cisco.webapi", "com.welviro.slnkwebapi.PushMessageService");
        stopService(intent);
    }

    /**
     * A null receiver is ignored; an IllegalArgumentException from unregistering is caught and
     * logged rather than thrown.
     */
    private void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                // The widget receiver is registered with LocalBroadcastManager in onStartCommand,
                // so it is removed there too.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                LogUtil.logError("WebAPI", logTag, "unregisterBroadcastReceiver", "Exception caught to unregister receiver.");
            }
        }
    }

    /**
     * Every server object is built here, before any start command arrives, so that
     * startConnThreads and resetKnownHandles find them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.logInfo("WebAPI", logTag, "onCreate", "Android version: " + Build.DISPLAY);

        // Formatting in GMT keeps the logged build date the same on every device whatever its time
        // zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        LogUtil.logInfo("WebAPI", logTag, "onCreate", "Build version: 25.0.88582-acme, built on: " + df.format(BuildInfo.buildDate) + " GMT");
        LogUtil.logInfo("WebAPI", logTag, "onCreate", "SipServiceContract version=2.50");
        appContext = this;
        // Allow network access on UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.config = WebApiSettings.getInstance();

        LogUtil.logInfo("WebAPI", logTag, "onCreate", "HTTP Service has started");
        LogUtil.logDebug("WebAPI", logTag, "onCreate", "XML Enabled: " + this.config.isWebApiEnabled());
        LogUtil.logDebug("WebAPI", logTag, "onCreate", "Data Format: " + this.config.getWebApiFormatType());

        // Set up the HTTP protocol processor
        this.httpProcessor = buildHttpProcessor();
        // Set up the HTTP service
        this.knownHandles = setUpHttpHandlers();
        this.httpHandler = new HttpService(httpProcessor, knownHandles, new DefaultConnectionReuseStrategy(), new DefaultClassicHttpResponseFactory());
        // Set up the HTTPS service
        this.knownHandles = setUpHttpsHandlers();
        this.httpsHandler = new HttpService(this.httpProcessor, knownHandles, new DefaultConnectionReuseStrategy(), new DefaultClassicHttpResponseFactory());

        // Set up the HTTP/HTTPS connection threads
        createConnectionObjects();
        config.setSettingsCallback();
        isRunning = true;

        // IS_REBOOTING is set by WebAPIReceiver on shutdown. When it is false, registration states
        // are published at once; when it is true, it is only cleared, so the next onCreate
        // publishes again.
        boolean isReboot = SettingsProvider.getInstance(this).getBoolean("IS_REBOOTING");
        LogUtil.logDebug("WebAPI", logTag, "onCreate", "isReboot: " + isReboot);

        if (!isReboot) {
            WebAPIUtils.getRegistrationInfo(appContext);
        } else {
            SettingsProvider.getInstance(this).putBoolean("IS_REBOOTING", false);
        }
    }

    /**
     * Order matters here: the widget receiver is removed first, then stopConnThreads blocks until
     * both listener threads end, and only after that are isRunning cleared, the push service
     * stopped and all notifications cancelled.
     */
    @Override
    public void onDestroy() {
        LogUtil.logInfo("WebAPI", logTag, "onDestroy", "HTTP Service is going down");
        super.onDestroy();
        unregisterBroadcastReceiver(this.shortcutWidget);
        stopConnThreads();
        config.setSettingsCallback();
        isRunning = false;
        stopPushService();
        ChannelManager cm = new ChannelManager(this);
        cm.cancelAllNotifications();
    }

    /**
     * Each start, including the change-handler one, first starts the listener threads.
     * START_STICKY asks the system to recreate the service after it is killed and call this with a
     * null intent, which falls into the plain-start branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String intentAction = null;
        if (intent != null) {
            intentAction = intent.getAction();
        }
        startConnThreads();
        // Sent by WebAPIUtils.refreshSettings when a setting changes. Only the routes are
        // rebuilt; the widget receiver and stored messages are not touched.
        if (!TextUtils.isEmpty(intentAction) && intentAction.equals("com.welviro.change.handler")) {
            LogUtil.logInfo("WebAPI", logTag, "onStartCommand", "ACTION_CHANGE_HANDLER");
            resetKnownHandles();
        } else {
            //start the services for push message
            LogUtil.logInfo("WebAPI", logTag, "onStartCommand", "registering Settings");
            config.setSettingsCallback();
            // Registered once per service instance; later plain starts skip it.
            if (shortcutWidget == null) {
                shortcutWidget = new WebAppShortcutWidget();
                IntentFilter widgetFilter = new IntentFilter("com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
                widgetFilter.setPriority(1000);
                LocalBroadcastManager.getInstance(this).registerReceiver(shortcutWidget, widgetFilter);
            }
            if (!messagesLoaded) loadPersistedPushMessagesAsync();
        }
        return Service.START_STICKY;
    }

    /**
     * A content-trigger job fires only once, so the job reschedules itself before finishing. It
     * returns false after calling jobFinished, so no work continues after this method.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.logInfo("WebAPI", logTag, "onStartJob", "Job is starting...");
        scheduleJob(this);
        jobFinished(params, false);
        return false;
    }

    public static Context getContext() {
        return appContext;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtil.logInfo("WebAPI", logTag, "onStopJob", "Job has been stopped...");
        return false;
    }
}
