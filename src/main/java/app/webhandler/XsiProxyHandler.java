/*
 * Forwards POSTed phone execute commands to a bound service after authenticating the caller.
 * `handle` rejects methods other than POST and requests when no auth server URL is configured. It
 * then authenticates: for https URLs, a URL built from the credentials goes to the service as a
 * what=8 message, and a null reply or one containing "UN-AUTHORIZED" fails. For other URLs,
 * `BasicAuth` checks the credentials locally. The body, either raw `text/xml` or form-encoded with
 * an optional "XML=" prefix, is forwarded as a what=5 message only when it starts with the
 * expected execute root element. `dispatchMessage` carries out the bind, token handoff, send and
 * reply wait, using a static queue and a 30-second budget shared by all instances.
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
import android.text.TextUtils;

import app.push.BasicAuth;
import app.telephony.LogUtil;
import auth.AuthFailedException;
import webapi.WebApiSettings;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.RequestLine;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.jsoup.Connection;

public class XsiProxyHandler implements HttpRequestHandler {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    private final Context context;
    private final WebApiSettings settings;

    public XsiProxyHandler(Context context) {
        this.context = context;
        this.settings = WebApiSettings.getInstance();
    }

    /**
     * Static and shared by all instances; set on connect and cleared on disconnect. While it is
     * null, dispatched messages are skipped.
     */
    static Messenger serviceMessenger = null;

    // connection to the XSI service
    static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LogUtil.logDebug("WebAPI", XsiProxyHandler.getTag(), "onServiceConnected",
                    "Connected to XSI service");
            serviceMessenger = new Messenger(service);
            try {
                // A false result means no `dispatchMessage` caller was waiting in its first poll,
                // for example because it had already given up after 30 s.
                boolean accepted = getResponseQueue().offer("bind ready", 500, TimeUnit.MILLISECONDS);
                if (!accepted) {
                    LogUtil.logWarning("WebAPI", XsiProxyHandler.getTag(), "onServiceConnected",
                            "Queuing err: client timed out?");
                }
            } catch (InterruptedException e) {
                LogUtil.logError("WebAPI", XsiProxyHandler.getTag(), "onServiceConnected",
                        "Queuing err: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtil.logDebug("WebAPI", XsiProxyHandler.getTag(), "onServiceDisconnected",
                    "Disconnected from XSI service");
            serviceMessenger = null;
        }
    };

    /**
     * Items are handed directly from the handler thread to a waiting request thread: first the
     * bind token, then the service's reply.
     */
    private static SynchronousQueue<String> responseQueue = new SynchronousQueue<>();

    /**
     * Built with the no-argument `Handler` constructor, so replies are processed on the looper of
     * the thread that first initialises this class.
     */
    static ResponseHandler responseHandler = new ResponseHandler();
    static class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String response;
            Bundle data;
            switch (msg.what) {

                // XSI execute response
                case 6:
                    data = msg.getData();
                    // Replies with what=6 carry their text under the key "xsiMessage", which is
                    // what `handle` receives as output.
                    response = data.getString("xsiMessage");
                    LogUtil.logDebug("WebAPI", XsiProxyHandler.getTag(), "handleMessage",
                            "XSI response: " + response);
                    try {
                        boolean accepted = XsiProxyHandler.getResponseQueue()
                                .offer(response, 500, TimeUnit.MILLISECONDS);
                        if (!accepted) {
                            LogUtil.logWarning("WebAPI", XsiProxyHandler.getTag(), "handleMessage",
                                    "Queuing err: client timed out? dropping response");
                        }
                    } catch (InterruptedException e) {
                        LogUtil.logError("WebAPI", XsiProxyHandler.getTag(), "handleMessage",
                                "Queuing err: " + e);
                    }
                    break;

                // CUCM authentication response
                case 8:
                    data = msg.getData();
                    response = data.getString("authResponse");
                    LogUtil.logDebug("WebAPI", XsiProxyHandler.getTag(), "handleMessage",
                            "Auth response: " + response);
                    try {
                        // If this offer times out, `dispatchMessage` returns null, which `handle`
                        // treats as failed authentication.
                        XsiProxyHandler.getResponseQueue().offer(response, 500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        LogUtil.logError("WebAPI", XsiProxyHandler.getTag(), "handleMessage",
                                "Queuing err: " + e);
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }

    }

    static final Messenger replyMessenger = new Messenger(responseHandler);

    /**
     * Synchronized so that only one bind/send/wait cycle runs on this instance at a time. It
     * returns the service reply, a fixed error document if the bind token never came, or null.
     */
    private synchronized String dispatchMessage(int msgWhat, String dataKey, String dataValue) {
        LogUtil.logDebug("WebAPI", tag, "dispatchMessage", "Sending to XsiExecuteMessageService");
        // start service, serviceconnection will get notification, then
        // send message
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.cisco.phone",
                "com.welviro.xsi.XsiExecuteMessageService");

        String response = null;
        try {
            if (context.bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE)) {
                long start = System.currentTimeMillis();
                // Waits up to 30 s for the "bind ready" token from `onServiceConnected` before
                // anything is sent.
                String result = responseQueue.poll(30, TimeUnit.SECONDS);
                if (result != null) {
                    // The reply wait uses what is left of the 30 s. For example, a 2000 ms bind
                    // leaves 28000 ms, and anything over 30000 ms is clamped to 0.
                    long remaining = 30000L;
                    long time = System.currentTimeMillis() - start;
                    if (time > 30000L) {
                        remaining = 0;
                    } else {
                        remaining -= time;
                    }

                    // `msgWhat` is 8 for authentication and 5 for execute commands; the single
                    // string is stored under the key the caller passes in.
                    Message msg = Message.obtain(null, msgWhat);
                    Bundle data = new Bundle();
                    data.putString(dataKey, dataValue);
                    msg.setData(data);
                    try {
                        msg.replyTo = replyMessenger;
                        if (serviceMessenger != null) {
                            serviceMessenger.send(msg);
                        } else {
                            LogUtil.logDebug("WebAPI", tag, "dispatchMessage",
                                    "message not sent to service, service is null");
                        }
                    } catch (RemoteException e) {
                        LogUtil.logError("WebAPI", tag, "dispatchMessage",
                                "XsiExecuteMessageService is most likely dead: " + e.toString());
                    }
                    // If the message was not sent, this still waits for the remaining time and
                    // returns null unless something is offered.
                    response = responseQueue.poll(remaining, TimeUnit.MILLISECONDS);
                    if (response != null) {
                        LogUtil.logDebug("WebAPI", tag, "dispatchMessage",
                                "*** message received from service " + ", xsiResponse : "
                                        + response);
                    }
                } else {
                    LogUtil.logDebug("WebAPI", tag, "dispatchMessage",
                            "message not sent to service, not connected");
                    // Returned instead of null when the token never arrived, so the execute path
                    // answers 200 with this XML rather than a 500.
                    response = "<?xml version=\"1.0\"?>\n<CiscoIPPhoneError Number=\"3\">Internal error</CiscoIPPhoneError>";
                }
            }
            // The service is unbound after every dispatch, so each call binds afresh.
            context.unbindService(serviceConnection);
        } catch (SecurityException e) {
            LogUtil.logError("WebAPI", tag, "dispatchMessage", "security: " + e.getMessage());
        } catch (IllegalStateException e) {
            LogUtil.logError("WebAPI", tag, "dispatchMessage", "illegal state: " + e.getMessage());
        } catch (InterruptedException e) {
            // An interrupt during a poll skips the unbind after the `if` block, so it is done
            // here.
            context.unbindService(serviceConnection);
            LogUtil.logError("WebAPI", tag, "dispatchMessage", "interrupted: " + e.getMessage());
        }
        return response;
    }

    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext context) {
        String output = "";
        LogUtil.logDebug("WebAPI", tag, "handle", null);

        RequestLine requestLine = new RequestLine(request);

        // The method is compared, ignoring case, against the name of jsoup's POST constant,
        // "POST".
        if (!requestLine.getMethod().equalsIgnoreCase(Connection.Method.POST.name())) {
            response.setCode(405);
            response.setHeader("Allow", Connection.Method.POST.name());
            return;
        }

        String cucmUrl = WebApiSettings.getInstance().getAuthServerUrl();
        // With no auth server URL, the answer is 401 before any credentials are read.
        if (TextUtils.isEmpty(cucmUrl)) {
            LogUtil.logInfo("WebAPI", tag, "checkAuth", "No authentication url");

            response.setCode(401);
            return;
        }

        try {
            /* when url uses https, auth is routed through the XSI service */
            if (cucmUrl.startsWith("https")) {
                // The URL built from the credentials and the auth server URL is what the service
                // receives under the key "URL".
                String authorization = BasicAuth.getCredentials(request, response);
                authorization = BasicAuth.buildAuthUrl(authorization, cucmUrl);

                String authResponse = dispatchMessage(8, "URL", authorization);
                // A null reply covers a failed bind and a timeout, so both are treated as an
                // authentication failure.
                if (authResponse == null || authResponse.contains("UN-AUTHORIZED")) {
                    response.setCode(401);

                    // Throwing skips all body handling; the catch below only logs, so the 401 just
                    // set stands.
                    throw new AuthFailedException("Authentication failed for the user");
                }
            } else {
                /* for http, we handle auth ourselves */
                BasicAuth.authenticate(request, response, cucmUrl);
            }

            HttpEntity entity = request.getEntity();

            if (entity != null) {

                String contentType = entity.getContentType();
                LogUtil.logDebug("WebAPI", tag, "handle", "Content type " + contentType);
                try {
                    String raw = EntityUtils.toString(entity);
                    LogUtil.logDebug("WebAPI", tag, "handle", "raw: " + raw);

                    String xmlCommand = "";
                    if (contentType.startsWith("text/xml")) {
                        // For `text/xml`, the body is used exactly as received.
                        xmlCommand = raw;
                    } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                        // Decoded as UTF-8 and then stripped of the prefix. For example,
                        // `XML=%3Ca%3E` decodes to `XML=<a>` and becomes `<a>`.
                        xmlCommand = URLDecoder.decode(raw, StandardCharsets.UTF_8.name());
                        if (xmlCommand.startsWith("XML=")) {
                            xmlCommand = xmlCommand.substring(4);
                        }
                    }
                    // For other content types `xmlCommand` stays empty, so nothing is sent and the
                    // request ends with 500.
                    LogUtil.logDebug("WebAPI", tag, "handle", "decode: " + xmlCommand);

                    // Only execute documents are forwarded; any other body leaves `output` empty
                    // and produces a 500.
                    if (xmlCommand.startsWith("<CiscoIPPhoneExecute>")) {
                        output = dispatchMessage(5, "xsiMessage", xmlCommand);
                        LogUtil.logDebug("WebAPI", tag, "handle", "output: " + output);
                    }
                } catch (ParseException e) {
                    LogUtil.logError("WebAPI", tag, "handle",
                            "ParseException:" + e.getLocalizedMessage());
                } catch (IOException e) {
                    LogUtil.logError("WebAPI", tag, "handle",
                            "IOException:" + e.getLocalizedMessage());
                }
                // `TextUtils.isEmpty` also treats a null result from `dispatchMessage` as empty.
                if (TextUtils.isEmpty(output)) {
                    // query did not give any result
                    response.setCode(500);
                } else {
                    response.setHeader("Content-type", "text/xml");

                    response.setCode(200);
                    WebAPIUtils.writeBody(response, output);
                }

            } else {
                // A POST with no body gets 400 once authentication has passed.
                response.setCode(400);
            }
        } catch (AuthFailedException e) {
            // No code is set here, so the response keeps whatever was set before the throw, such
            // as the 401 on the https path.
            LogUtil.logError("WebAPI", tag, "handle",
                    "Error occurred while processing CiscoXsiCgi request - " + e.getLocalizedMessage());
        } catch (IOException e) {
            // An I/O failure during authentication or body handling becomes a 500.
            response.setCode(500);
            LogUtil.logError("WebAPI", tag, "handle",
                    "Error occurred while authenticating user - " + e.getLocalizedMessage());
        }
    }

    static String getTag() {
        return tag;
    }

    static SynchronousQueue getResponseQueue() {
        return responseQueue;
    }

}
