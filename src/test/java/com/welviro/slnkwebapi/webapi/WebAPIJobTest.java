/*
 * Starts the web API service with a known set of settings and drives its HTTP server on port 5123
 * through real sockets. The tests cover Digest-authenticated polling and push, the plain-port
 * redirect, a route rebuild driven by settings, and two failure paths of the listener and the
 * session. startServer waits until an unauthenticated poll returns 401, so the listener is
 * accepting and can issue challenges. stopServer destroys the service so the next test can bind
 * the port again. The helpers chain: poll calls digest, which calls send for the challenge, and
 * then send runs again with the computed Authorization header.
 */
package com.welviro.slnkwebapi.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.welviro.preferenceui.SettingsProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.core5.http.impl.io.HttpService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import app.push.HttpListener;
import app.push.HttpSession;
import phone.PhoneProvider;
import phone.PreferenceStores;

/**
 * The jobs of the embedded HTTP server on port 5123, driven by real HTTP requests.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAPIJobTest {

    /**
     * A normal-priority message with volume 5 and no vibration; the push test expects these on the
     * started service as priority 3, volumeTag 5 and vibrate false.
     */
    private static final String PUSH_XML =
            "<WelviroIPPhone><Data priority=\"normal\" volume=\"5\" vibrate=\"false\">Hello</Data></WelviroIPPhone>";

    private Application app;
    private ServiceController<WebAPIJob> job;

    @Before
    public void startServer() throws Exception {
        // Connecting before the service starts shows whether another process already listens: a
        // successful connect fails the test, while a ConnectException means the port is free.
        try (Socket busy = new Socket("127.0.0.1", 5123)) {
            fail("port 5123 is held by another process");
        } catch (ConnectException free) {
            // the test's own server binds it below
        }
        app = RuntimeEnvironment.getApplication();
        SettingsProvider settings = SettingsProvider.getInstance(app);
        // the store outlives a test: start from no settings
        for (String key : settings.getAll().keySet()) settings.putString(key, null);
        settings.putBoolean("web_api_enable_disable", true);
        settings.putBoolean("web_api_webaccess_enable", true);
        settings.putString("web_api_polling_username", "poll");
        settings.putString("web_api_polling_password", "pollpass");
        settings.putString("web_api_push_username", "push");
        settings.putString("web_api_push_password", "pushpass");
        settings.putString("web_api_format_type", "XML");
        settings.putString("push_message_priority", "All");
        settings.putString("polling_respond_method", "Response");
        job = Robolectric.buildService(WebAPIJob.class).create().startCommand(0, 1);
        // ready once the listener answers and the authenticator has issued its first nonce
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try {
                // Only a 401 ends the loop. Any other code, or an IOException, waits 50 ms and
                // tries again until the 10-second limit asserted below.
                if (send("GET", "/polling/deviceHandler", null, null).getResponseCode() == 401) break;
            } catch (IOException notYet) {
                // not listening yet, or an empty reply while there is no nonce yet
            }
            assertTrue("the server did not come up", System.currentTimeMillis() < end);
        }
        // settings writes above restart the service through the settings observer
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopServer() {
        job.destroy();
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes; HexFormat.of() writes lowercase, which matches
     * the nonce pattern used in digest.
     */
    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Redirects are off so a 302 or 301 can be asserted rather than followed; a body, when given,
     * is sent as text/xml.
     */
    private static HttpURLConnection send(String method, String path, String authorization, String body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:5123" + path).openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        if (authorization != null) conn.setRequestProperty("Authorization", authorization);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status forces the exchange to complete before the connection is returned;
        // for 4xx codes HttpURLConnection returns the code rather than throwing.
        conn.getResponseCode();
        return conn;
    }

    /** The Digest answer to the server's challenge (RFC 2069, as curl --digest sends it). */
    private static String digest(String method, String path, String user, String pass, String body)
            throws Exception {
        // The challenge comes from an unauthenticated request with the same method, path and body,
        // so each answer uses a nonce the server has just issued.
        HttpURLConnection challenge = send(method, path, null, body);
        assertEquals(401, challenge.getResponseCode());
        // The pattern allows no space between the realm and the nonce, and needs exactly 32
        // lowercase hex digits in the nonce; a header of any other shape fails the find below.
        Matcher m = Pattern.compile("realm=\"([^\"]*)\",nonce=\"([0-9a-f]{32})\"")
                .matcher(challenge.getHeaderField("WWW-Authenticate"));
        assertTrue(m.find());
        String realm = m.group(1), nonce = m.group(2);
        // Without qop there is no client nonce or count: response = md5(HA1:nonce:HA2), where HA1
        // = md5(user:realm:pass) and HA2 = md5(method:path).
        String response = md5(md5(user + ":" + realm + ":" + pass) + ":" + nonce + ":" + md5(method + ":" + path));
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
                + path + "\", response=\"" + response + "\", algorithm=MD5";
    }

    /**
     * getInputStream throws an IOException on error statuses, so this helper only reads the bodies
     * of successful answers.
     */
    private static String body(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Two requests per poll, the challenge and then the answer; anything but 200 on the second
     * fails before the body is read.
     */
    private static String poll(String path) throws Exception {
        HttpURLConnection conn = send("GET", path, digest("GET", path, "poll", "pollpass", null), null);
        assertEquals(200, conn.getResponseCode());
        return body(conn);
    }

    @Test
    public void pollingCallStateAnswersWithDigest() throws Exception {
        Properties phonePreferences = new Properties();
        phonePreferences.setProperty("com.cisco.phone/sip_enabled", "true");
        PreferenceStores.install(phonePreferences);
        PhoneProvider.install();
        // The row's _id 7 is expected back as CallReference, CALL_STATE_CONFIRMED as Connected and
        // farDispName as CallingPartyName; both 1001 and 1002 must appear as LineDirNum.
        ContentValues call = new ContentValues();
        call.put("_id", 7);
        call.put("pjAccount", 0);
        call.put("uniqueId", "call-7");
        call.put("farDispName", "Alice");
        call.put("farUserName", "2001");
        call.put("incoming", 1);
        call.put("respCode", 200);
        call.put("callState", "CALL_STATE_CONFIRMED");
        call.put("mediaState", "MEDIA_STATE_ACTIVE");
        call.put("nanoStartConnect", 0);
        app.getContentResolver().insert(PhoneProvider.uri("calls"), call);

        String xml = poll("/polling/callstateHandler");
        assertTrue(xml, xml.contains("<LineDirNum>1001</LineDirNum>"));
        assertTrue(xml, xml.contains("<CallReference>7</CallReference>"));
        assertTrue(xml, xml.contains("<CallState>Connected</CallState>"));
        assertTrue(xml, xml.contains("<CallingPartyName>Alice</CallingPartyName>"));
        assertTrue(xml, xml.contains("<LineDirNum>1002</LineDirNum>"));
    }

    @Test
    public void pollingDeviceInfoAnswersWithDigest() throws Exception {
        assertTrue(poll("/polling/deviceHandler").contains("<DeviceInformation>"));
    }

    @Test
    public void pollingNetworkConfigAnswersWithDigest() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 192 | 168 << 8 | 1 << 16 | 20 << 24;
        dhcp.serverAddress = 192 | 168 << 8 | 1 << 16 | 1 << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        String xml = poll("/polling/networkHandler");
        assertTrue(xml, xml.contains("<IPAddress>192.168.1.20</IPAddress>"));
        assertTrue(xml, xml.contains("<DHCPServer>192.168.1.1</DHCPServer>"));
    }

    @Test
    public void pollingRoutesRefuseOtherMethodsWithoutChallenge() throws Exception {
        // Each polling route gets a POST without credentials. A 400 with no WWW-Authenticate
        // header means the method is refused before any challenge is issued.
        for (String path : new String[] {"/polling/callstateHandler", "/polling/deviceHandler", "/polling/networkHandler"}) {
            HttpURLConnection conn = send("POST", path, null, "x");

            assertEquals(path, 400, conn.getResponseCode());
            assertEquals(path, null, conn.getHeaderField("WWW-Authenticate"));
        }
    }

    @Test
    public void pushFromAuthorizedUserStartsPushMessageService() throws Exception {
        HttpURLConnection conn = send("POST", "/push", digest("POST", "/push", "push", "pushpass", PUSH_XML), PUSH_XML);

        assertEquals(200, conn.getResponseCode());
        assertEquals("Message accepted", body(conn));
        // Setup cleared the started-service queue, so the intent read here is the first service
        // start since then.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.welviro.slnkwebapi.PushMessageService", started.getComponent().getClassName());
        assertEquals("Hello", started.getStringExtra("message"));
        // The defaults passed here, -1 and true, differ from the expected values, so a missing
        // extra fails.
        assertEquals(1, started.getIntExtra("type", -1));
        assertEquals(3, started.getIntExtra("priority", -1));
        assertEquals(5, started.getIntExtra("volumeTag", -1));
        assertEquals(false, started.getBooleanExtra("vibrate", true));
    }

    @Test
    public void notifyAppBodyBroadcastsWebApiUpdateToTheNamedPackage() throws Exception {
        String xml = "<WelviroIPPhone><NotifyApp package=\"com.example.app\" event=\"refresh\">"
                + "<Extra name=\"id\" value=\"42\"/></NotifyApp></WelviroIPPhone>";
        HttpURLConnection conn = send("POST", "/push", digest("POST", "/push", "push", "pushpass", xml), xml);

        assertEquals(200, conn.getResponseCode());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is taken. The package attribute becomes the target package, event
        // goes into the EVENT extra, and each Extra element becomes a string extra under its name,
        // here id with "42".
        Intent update = sent.get(sent.size() - 1);
        assertEquals("com.cisco.intent.action.WEB_API_UPDATE", update.getAction());
        assertEquals("com.example.app", update.getPackage());
        assertEquals("refresh", update.getStringExtra("com.cisco.intent.extra.EVENT"));
        assertEquals("42", update.getStringExtra("id"));
    }

    @Test
    public void pushWithWrongCredentialsIsRefused() throws Exception {
        HttpURLConnection conn = send("POST", "/push", digest("POST", "/push", "push", "wrong", PUSH_XML), PUSH_XML);

        assertEquals(401, conn.getResponseCode());
        // A Digest answer built from the wrong password gets a fresh challenge in the PUSH
        // Authentication realm and starts no service.
        assertTrue(conn.getHeaderField("WWW-Authenticate").startsWith("Digest realm=\"PUSH Authentication\""));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void plainPortRedirectsOtherGetsToHttps() throws Exception {
        // A raw socket lets the test set the Host header and see the 302 itself. readAllBytes
        // returns only when the server closes the connection, and the 10-second read timeout
        // bounds the wait.
        try (Socket socket = new Socket("127.0.0.1", 5123)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(
                    "GET /Device_information HTTP/1.1\r\nHost: phone.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);

            assertTrue(answer, answer.startsWith("HTTP/1.1 302"));
            assertTrue(answer, answer.contains("Location: https://phone.example/Device_information\r\n"));
        }
    }

    @Test
    public void turningTheWebApiOffRebuildsTheRoutesWithoutIt() throws Exception {
        // The settings observer answers this write by starting the service with the change handler
        // action. The loop idles the main looper every 20 ms, for up to 5 seconds, until that
        // start appears.
        SettingsProvider.getInstance(app).putBoolean("web_api_enable_disable", false);
        Intent restart = null;
        for (long end = System.currentTimeMillis() + 5000; restart == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            restart = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.welviro.change.handler", restart.getAction());
        // Robolectric only records started services, so the captured intent is fed back through
        // startCommand, as start id 2, for the running service to act on it.
        job.withIntent(restart).startCommand(0, 2);

        // only the web access routes are left: the poll path now falls to the redirect of the plain port
        assertEquals(302, send("GET", "/polling/deviceHandler", null, null).getResponseCode());
    }

    /** A second listener finds 5123 taken: it waits before each new try instead of spinning. */
    @Test
    public void listenerWaitsWhileItsPortIsTaken() throws Exception {
        // Built with a null argument and run on its own thread while the test's server holds 5123,
        // so its binds fail.
        HttpListener second = new HttpListener(null);
        Thread thread = new Thread(second);
        thread.start();
        Thread.sleep(1000);
        second.stop();
        thread.interrupt();
        thread.join(5000);
        // Error logs under the WebAPI tag that start with "HttpListener." measure the retries: at
        // most 2 in one second means the listener paused between tries.
        long errors = ShadowLog.getLogsForTag("WebAPI").stream()
                .filter(log -> log.type == Log.ERROR && log.msg.startsWith("HttpListener.")).count();
        assertTrue(errors + " errors", errors <= 2);
    }

    /** A session whose socket fails to close still lets go of its wake lock. */
    @Test
    public void sessionReleasesItsWakeLockWhenClosingFails() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // A socket that reports a loopback address and whose close counts down the latch and then
        // throws, so the session's close path meets a failure.
        Socket dropped = new Socket() {
            @Override
            public InetAddress getInetAddress() {
                return InetAddress.getLoopbackAddress();
            }

            @Override
            public synchronized void close() throws IOException {
                closed.countDown();
                throw new IOException("connection reset");
            }
        };
        // The constructor is not public, so it is reached by reflection with a null service; as
        // the latch shows, the session then closes its socket on its own.
        Constructor<HttpSession> session = HttpSession.class.getDeclaredConstructor(Socket.class, HttpService.class);
        session.setAccessible(true);
        session.newInstance(dropped, null);
        // The latest wake lock from the power manager shadow is taken as the session's; once close
        // has been seen, the session gets 2 seconds to release it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        for (long end = System.currentTimeMillis() + 2000; wakeLock.isHeld() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertFalse(wakeLock.isHeld());
    }
}
