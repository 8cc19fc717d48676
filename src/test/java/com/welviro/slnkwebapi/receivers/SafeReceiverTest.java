package com.welviro.slnkwebapi.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.welviro.slnkwebapi.webapi.GetLocationUpdates;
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
 * SAFE alarms become safe events POSTed to the configured URL, with the GPS location when GPS is on.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeReceiverTest {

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
        settings.putBoolean("web_api_event_safe_alarm_1", true);
    }

    @After
    public void stopCollector() {
        collector.stop(0);
    }

    @Test
    public void safeAlarmIsPostedWithTheLocation() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        app.sendBroadcast(new Intent("cisco.intent.action.SAFE_ALERT")
                .putExtra("cisco.intent.extra.TYPE_FALL", true)
                .putExtra("cisco.intent.extra.SAFE_ALERT_TYPE", "fall"));
        shadowOf(Looper.getMainLooper()).idle();
        // the location service it starts answers with a fix
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> new ComponentName(app, GetLocationUpdates.class).equals(started.getComponent())));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.welviro.webapi.ACTION_LOCATION_SUCCESS").putExtra("com.welviro.webapi.location", fix));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject event = new JSONObject(posts.poll(10, TimeUnit.SECONDS));
        assertEquals("safeevent", event.getString("event"));
        assertTrue(event.getBoolean("tiltalarm"));
        assertFalse(event.getBoolean("duressalarm"));
        assertEquals("fall", event.getString("alerttype"));
        assertEquals(47.5, event.getDouble("latitude"), 0.0);
    }
}
