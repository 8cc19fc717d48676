/*
 * Serves streaming statistics for one stream as XML over GET, fetched through Android Messenger
 * IPC from a bound service. `getStreamingStatistics` binds the service and waits on a static
 * `SynchronousQueue` for the "bind ready" token that `onServiceConnected` hands over. It then
 * sends a what=7 message carrying the stream index, with `replyTo` set to a static Messenger, and
 * waits on the same queue for `StatsResponseHandler` to hand over the reply. Both waits share one
 * 30-second budget. The connection, service messenger, queue and reply handler are all static, so
 * every instance of this handler uses them together. `handle` checks the method and the stream
 * index, and turns a missing answer into a 500.
 */
package app.webhandler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.telephony.LogUtil;
import webapi.WebApiSettings;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import org.apache.hc.core5.http.message.RequestLine;
import org.apache.hc.core5.http.protocol.HttpContext;

public class StreamingStatsHandler implements HttpRequestHandler {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Used for binding and unbinding the service; inside `handle`, the `HttpContext` parameter of
     * the same name hides this field.
     */
    private final Context context;
    private final WebApiSettings settings;

    public StreamingStatsHandler(Context context) {
        this.context = context;
        this.settings = WebApiSettings.getInstance();
    }

    /**
     * Set when the service connects and cleared when it disconnects. While it is null, the request
     * message is logged as unsent instead of being sent.
     */
    static Messenger serviceMessenger = null;

    // connection to the XSI service
    static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LogUtil.logDebug("WebAPI", StreamingStatsHandler.getTag(), "onServiceConnected",
                    "Connected to XSI service");
            serviceMessenger = new Messenger(service);
            try {
                // A `SynchronousQueue` hands an item over only to a thread already waiting in
                // `poll`, so this token gets through only if `getStreamingStatistics` is blocked
                // in its first wait. Otherwise the token is dropped after 500 ms, and the result
                // of `offer` is ignored.
                getResponseQueue().offer("bind ready", 500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LogUtil.logError("WebAPI", StreamingStatsHandler.getTag(), "onServiceConnected",
                        "Queuing err: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtil.logDebug("WebAPI", StreamingStatsHandler.getTag(), "onServiceDisconnected",
                    "Disconnected from XSI service");
            serviceMessenger = null;
        }
    };

    /**
     * The same queue carries first the bind token and then the statistics reply, and the request
     * thread takes them in that order.
     */
    private static SynchronousQueue<String> responseQueue = new SynchronousQueue<>();

    /**
     * Built with the no-argument `Handler` constructor, so its messages run on the looper of the
     * thread that first initialises this class.
     */
    static StatsResponseHandler statsHandler = new StatsResponseHandler();
    static final Messenger replyMessenger = new Messenger(statsHandler);

    static class StatsResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String response;
            Bundle data;
            switch (msg.what) {
                // streaming statistics response
                case 7:
                    LogUtil.logDebug("WebAPI", StreamingStatsHandler.getTag(), "handleMessage",
                            "Streaming stats");
                    data = msg.getData();
                    // The reply is read from the bundle entry keyed by null, the same key
                    // `getStreamingStatistics` uses for the stream index.
                    response = data.getString(null);
                    try {
                        // If no request thread is waiting in its second poll, for example because
                        // it has already timed out, this offer gives up after 500 ms and the reply
                        // is lost.
                        StreamingStatsHandler.getResponseQueue().offer(response, 500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        LogUtil.logError("WebAPI", StreamingStatsHandler.getTag(), "handleMessage",
                                "Queuing err: " + e);
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Synchronized on this instance. It returns null when binding fails, when the bind token never
     * arrives, or when no reply comes within the remaining time.
     */
    private synchronized String getStreamingStatistics(int streamingUID) {
        String output = null;

        LogUtil.logDebug("WebAPI", tag, "getStreamingStatistics", "Sending to XsiExecuteMessageService");
        // start service, serviceconnection will get notification, then
        // send message
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.cisco.phone",
                "com.welviro.xsi.XsiExecuteMessageService");

        try {
            // If `bindService` returns false, nothing is sent and `output` stays null.
            if (context.bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE)) {
                long start = System.currentTimeMillis();
                // Blocks for up to 30 s waiting for the token handed over by `onServiceConnected`.
                String result = responseQueue.poll(30, TimeUnit.SECONDS);
                if (result != null) {
                    // The reply wait gets whatever is left of the 30 s. For example, a bind that
                    // took 1200 ms leaves 28800 ms. Anything over 30000 ms is clamped to 0, so the
                    // second poll returns at once.
                    long remaining = 30000L;
                    long time = System.currentTimeMillis() - start;
                    if (time > 30000L) {
                        remaining = 0;
                    } else {
                        remaining -= time;
                    }

                    // The what value 7 matches the case that `StatsResponseHandler` forwards to
                    // the queue.
                    Message msg = Message.obtain(null, 7);
                    Bundle data = new Bundle();
                    data.putInt(null, streamingUID);
                    msg.setData(data);
                    try {
                        // `replyTo` must be set before sending, because it is the only route the
                        // service has for its answer back to `StatsResponseHandler`.
                        msg.replyTo = replyMessenger;
                        if (serviceMessenger != null) {
                            serviceMessenger.send(msg);
                        } else {
                            LogUtil.logDebug("WebAPI", tag, "getStreamingStatistics",
                                    "message not sent to service");
                        }
                    } catch (RemoteException e) {
                        LogUtil.logError("WebAPI", tag, "getStreamingStatistics",
                                "XsiExecuteMessageService is most likely dead: " + e.toString());
                    }
                    // If the message was not sent, this still waits for the full remainder and
                    // then returns null unless something is offered.
                    output = responseQueue.poll(remaining,
                            TimeUnit.MILLISECONDS);
                    if (output != null) {
                        LogUtil.logDebug("WebAPI", tag, "getStreamingStatistics",
                                "*** message received from service " + ", xsiResponse : "
                                        + output);
                    }
                } else {
                    LogUtil.logDebug("WebAPI", tag, "getStreamingStatistics",
                            "message not sent to service");
                }
            }
            // The service is unbound after every request, so no connection is kept between HTTP
            // requests.
            context.unbindService(serviceConnection);
        } catch (SecurityException e) {
            LogUtil.logError("WebAPI", tag, "getStreamingStatistics", "security: " + e.getMessage());
        } catch (IllegalStateException e) {
            LogUtil.logError("WebAPI", tag, "getStreamingStatistics", "illegal state: " + e.getMessage());
        } catch (InterruptedException e) {
            // An interrupt during either poll skips the unbind after the `if` block, so it is done
            // here instead.
            context.unbindService(serviceConnection);
            LogUtil.logError("WebAPI", tag, "getStreamingStatistics", "interrupted: " + e.getMessage());
        }
        return output;
    }

    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext context) {
        LogUtil.logDebug("WebAPI", tag, "handle", null);

        RequestLine requestLine = new RequestLine(request);

        // Any method other than GET ends with 405 and an `Allow: GET` header.
        if (!requestLine.getMethod().equalsIgnoreCase("get")) {
            response.setCode(405);
            response.setHeader("Allow", "GET");
            return;
        }

        String output = "";

        if (requestLine.getMethod().equalsIgnoreCase("get")) {
            if (this.settings.isSipEnabled()) {
                LogUtil.logDebug("WebAPI", tag, "handle", "path " + request.getPath());

                // The index is the whole text after `?`. For example, `/stats?3` gives `"3"`.
                // Without a `?`, the index stays at its default of 1.
                String[] parts = request.getPath().split("\\?");
                int streamingUid = 1;
                if (parts.length > 1) {
                    try {
                        LogUtil.logDebug("WebAPI", tag, "handle", "query " + parts[1]);
                        streamingUid = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        LogUtil.logWarning("WebAPI", tag, "handle", "Invalid stream index");
                        // Setting -1 makes the range check below reject unparsable text as well.
                        streamingUid = -1;
                    }
                    // Zero, negative numbers and unparsable text are rejected with 422 before the
                    // service is contacted.
                    if (streamingUid < 1) {
                        LogUtil.logWarning("WebAPI", tag, "handle", "bad stream index: value should be 1-4" );
                        response.setCode(422);
                        response.setReasonPhrase("Bad stream index");
                        return;
                    }
                }
                // Converts the 1-based index from the URL to the 0-based value sent to the
                // service: `?3` becomes 2, and the default 1 becomes 0.
                if (streamingUid > 0) {
                    streamingUid--;
                }
                String statistics = getStreamingStatistics(streamingUid);
                if (statistics == null) {
                    // Every failure in `getStreamingStatistics` shows up here as null and produces
                    // a 500 with no body.
                    response.setCode(500);
                    return;
                }
                output += statistics;
            } else {
                LogUtil.logDebug("WebAPI", tag, "handle", "slnkSip disabled");
                // With SIP disabled, the response is still a 200 with a `text/xml` content type,
                // but the body is this plain sentence.
                output += "Request failed, no call state available";
            }

            response.setHeader("Content-type", "text/xml");

            response.setCode(200);
            WebAPIUtils.writeBody(response, output);

        } else {
            response.setCode(405);
            response.setHeader("Allow", "GET");
        }
    }

    static String getTag() {
        return tag;
    }

    static SynchronousQueue getResponseQueue() {
        return responseQueue;
    }

}
