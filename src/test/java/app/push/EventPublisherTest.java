package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welviro.preferenceui.SettingsProvider;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Events are POSTed, in the configured format, to the notification URLs that select them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventPublisherTest {

    private HttpServer collector;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private SettingsProvider settings;

    @Before
    public void startCollector() throws Exception {
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        settings = SettingsProvider.getInstance(RuntimeEnvironment.getApplication());
        // the store outlives a test: start from no settings
        for (String key : settings.getAll().keySet()) settings.putString(key, null);
    }

    @After
    public void stopCollector() {
        collector.stop(0);
    }

    private void addUrl(int index, String path, String flag) {
        settings.putString("web_api_event_label_" + index, "collector" + index);
        settings.putString("web_api_event_url_" + index,
                "http://127.0.0.1:" + collector.getAddress().getPort() + path);
        settings.putBoolean("web_api_event_" + flag + index, true);
    }

    @Test
    public void incomingCallEventIsPostedAsJson() throws Exception {
        settings.putString("web_api_format_type", "JSON");
        addUrl(1, "/events", "incoming_");

        new EventPublisher(RuntimeEnvironment.getApplication())
                .postIncomingCallEvent("Alice", "1001", "Bob", "2002", "1");

        String post = received.poll(10, TimeUnit.SECONDS);
        assertTrue(post, post.startsWith("/events {"));
        JSONObject event = new JSONObject(post.substring("/events ".length()));
        assertEquals("incomingcallevent", event.getString("event"));
        assertEquals("Alice", event.getString("callingpartyname"));
        assertEquals("2002", event.getString("calledpartynumber"));
        assertEquals("1", event.getString("line"));
    }

    @Test
    public void callStateChangeEventIsNamedExactlyInJson() throws Exception {
        settings.putString("web_api_format_type", "JSON");
        addUrl(1, "/events", "state_change_");

        new EventPublisher(RuntimeEnvironment.getApplication())
                .postStateChangeEvent("1", "1001", "7", "Connected", "Registered", "Outgoing", "0", "Bob", "2002", "Alice", "1001");

        String post = received.poll(10, TimeUnit.SECONDS);
        assertTrue(post, post.startsWith("/events {"));
        assertEquals("callstatechangeevent", new JSONObject(post.substring("/events ".length())).getString("event"));
    }

    @Test
    public void registrationEventGoesAsXmlToSelectingUrlsOnly() throws Exception {
        settings.putString("web_api_format_type", "XML");
        addUrl(1, "/registration", "registration_");
        addUrl(2, "/all-but-paused", "all_");
        settings.putBoolean("web_api_event_none_2", true);
        addUrl(3, "/paused", "registration_");
        settings.putBoolean("web_api_event_none_3", true);
        addUrl(4, "/incoming-only", "incoming_");

        new EventPublisher(RuntimeEnvironment.getApplication()).postRegistrationCallEvent(true, 2);

        Set<String> paths = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            String post = received.poll(10, TimeUnit.SECONDS);
            assertTrue(post, post.contains("<LineRegistrationEvent>") && post.contains("<LineNumber>2</LineNumber>"));
            paths.add(post.substring(0, post.indexOf(' ')));
        }
        assertNull(received.poll(1, TimeUnit.SECONDS));
        assertEquals(new HashSet<>(Arrays.asList("/registration", "/all-but-paused")), paths);
    }
}
