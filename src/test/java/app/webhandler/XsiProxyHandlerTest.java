package app.webhandler;

import static app.webhandler.WebServerFixture.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPIJob;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import callmanager.AuthenticationServer;
import phone.PhoneProvider;
import phone.PreferenceStores;
import phone.XsiExecuteService;

@RunWith(RobolectricTestRunner.class)
public class XsiProxyHandlerTest {
    private Application app;
    private ServiceController<WebAPIJob> service;
    private HttpServer authServer;
    private final ExecutorService client = Executors.newSingleThreadExecutor();

    @Before
    public void startServer() throws Exception {
        WebServerFixture.waitForFreePorts(5123);
        app = RuntimeEnvironment.getApplication();
        // the call manager's authentication URL, which knows the user "admin"
        Properties users = new Properties();
        users.setProperty("admin", "pw");
        authServer = AuthenticationServer.start(0, users);
        SettingsProvider settings = SettingsProvider.getInstance(app);
        settings.putBoolean("web_api_webaccess_enable", true);
        settings.putBoolean("web_api_enable_disable", false);
        settings.putString("auth_server_url", "http://127.0.0.1:" + authServer.getAddress().getPort() + "/authenticate");
        PhoneProvider.install();
        PreferenceStores.install();
        XsiExecuteService.install(app);
        service = WebServerFixture.startServer(5123);
    }

    @After
    public void stopServer() {
        client.shutdownNow();
        service.destroy();
        authServer.stop(0);
    }

    /** Runs the request on another thread while this (main) thread runs the looper the binding answers on. */
    private <T> T whileLooping(Callable<T> request) throws Exception {
        Future<T> result = client.submit(request);
        long deadline = System.currentTimeMillis() + 20000;
        while (!result.isDone()) {
            assertTrue("no answer", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5123" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        return connection;
    }

    private static HttpURLConnection execute(String user, String body) throws Exception {
        HttpURLConnection connection = open("/CGI/Execute");
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    @Test
    public void executeObjectIsRunByThePhonesXsiService() throws Exception {
        String answer = whileLooping(() -> {
            HttpURLConnection connection = execute("admin",
                    "XML=%3CCiscoIPPhoneExecute%3E%3CExecuteItem+URL%3D%22Key%3ASpeaker%22%2F%3E%3C%2FCiscoIPPhoneExecute%3E");
            return connection.getResponseCode() + " " + connection.getContentType() + " " + body(connection);
        });
        assertTrue(answer, answer.startsWith("200 text/xml <CiscoIPPhoneResponse><ResponseItem Status=\"1\""));
        assertTrue(answer, answer.contains("URL=\"Key:Speaker\""));
    }

    /** A second execute object while the first waits for its answer: each request gets the phone's answer to its own. */
    @Test
    public void overlappingExecutesGetTheirOwnAnswers() throws Exception {
        String[] items = {"Key:Speaker", "Key:Mute"};
        ExecutorService pair = Executors.newFixedThreadPool(2);
        try {
            List<Future<String>> answers = new ArrayList<>();
            for (String item : items) {
                answers.add(pair.submit(() -> body(execute("admin", "XML=%3CCiscoIPPhoneExecute%3E%3CExecuteItem+URL%3D%22"
                        + item + "%22%2F%3E%3C%2FCiscoIPPhoneExecute%3E"))));
                Thread.sleep(300);
            }
            // one main looper task at a time, as the phone's replies and bind callbacks come one by one
            long deadline = System.currentTimeMillis() + 20000;
            while (!answers.get(0).isDone() || !answers.get(1).isDone()) {
                assertTrue("no answer", System.currentTimeMillis() < deadline);
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                Thread.sleep(100);
            }
            for (int i = 0; i < 2; i++) {
                assertTrue(answers.get(i).get(), answers.get(i).get().contains("URL=\"" + items[i] + "\""));
            }
        } finally {
            pair.shutdownNow();
        }
    }

    /** An authentication reply that comes when no request waits for it any more is dropped; the main looper goes on. */
    @Test(timeout = 15000)
    public void lateAuthenticationReplyDoesNotHoldTheLooper() throws Exception {
        Message late = Message.obtain(null, 8);
        late.getData().putString("authResponse", "AUTHORIZED");
        XsiProxyHandler.replyMessenger.send(late);
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void streamingStatisticsComeFromThePhonesXsiService() throws Exception {
        String answer = whileLooping(() -> {
            HttpURLConnection connection = open("/StreamingStatisticsX?1");
            return connection.getResponseCode() + " " + body(connection);
        });
        assertTrue(answer, answer.startsWith("200 <StreamingStatistics><StreamIndex>1<"));
    }

    @Test
    public void otherPathsAreRedirectedToHttps() throws Exception {
        HttpURLConnection connection = open("/Device_logs?x=1");
        assertEquals(302, connection.getResponseCode());
        assertEquals("https://127.0.0.1:5123/Device_logs?x=1", connection.getHeaderField("Location"));
    }

    /** Refusals that need no phone: wrong method, unknown user, a body that is no execute object, a bad stream index. */
    @Test
    public void badRequestsAreRefused() throws Exception {
        HttpURLConnection get = open("/CGI/Execute");
        assertEquals(405, get.getResponseCode());
        assertEquals("POST", get.getHeaderField("Allow"));
        assertEquals(401, execute("mallory", "XML=%3CCiscoIPPhoneExecute%2F%3E").getResponseCode());
        assertEquals(500, execute("admin", "XML=%3CCiscoIPPhoneText%2F%3E").getResponseCode());
        assertEquals(422, open("/StreamingStatisticsX?0").getResponseCode());
    }
}
