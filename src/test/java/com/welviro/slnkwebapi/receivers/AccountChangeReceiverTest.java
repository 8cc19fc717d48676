package com.welviro.slnkwebapi.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welviro.preferenceui.SettingsProvider;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
 * The phone's line registration broadcasts become registration events POSTed to the configured URL.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountChangeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer collector;

    @Before
    public void startCollector() throws Exception {
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        // the store outlives a test: start from no settings
        for (String key : settings.getAll().keySet()) settings.putString(key, null);
        settings.putBoolean("web_api_enable_disable", true);
        settings.putString("web_api_format_type", "JSON");
        settings.putString("web_api_event_label_1", "collector");
        settings.putString("web_api_event_url_1", "http://127.0.0.1:" + collector.getAddress().getPort() + "/");
        settings.putBoolean("web_api_event_registration_1", true);
        settings.putBoolean("web_api_event_unregistration_1", true);
    }

    @After
    public void stopCollector() {
        collector.stop(0);
    }

    private void broadcast(boolean stateChanged, boolean registered) {
        app.sendBroadcast(new Intent("cisco.intent.action.ACCOUNT_CHANGED")
                .putExtra("cisco.intent.extra.regStateChanged", stateChanged)
                .putExtra("cisco.intent.extra.isregistered", registered)
                .putExtra("cisco.intent.extra.tableIndex", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lineRegistrationIsPosted() throws Exception {
        broadcast(true, false);

        JSONObject event = new JSONObject(posts.poll(10, TimeUnit.SECONDS));
        assertEquals("lineunregistrationevent", event.getString("event"));
        assertEquals(2, event.getInt("line"));
    }

    /** A broadcast without a state change, or any broadcast while WebAPI is off, posts nothing. */
    @Test
    public void unchangedStateOrDisabledWebApiPostsNothing() throws Exception {
        broadcast(false, true);
        settings.putBoolean("web_api_enable_disable", false);
        broadcast(true, true);

        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }
}
