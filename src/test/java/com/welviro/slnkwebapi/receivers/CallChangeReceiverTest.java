package com.welviro.slnkwebapi.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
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

import phone.PhoneProvider;

/**
 * The phone's call broadcasts become call and call state events POSTed to the configured URL, filled from the
 * phone's call and line rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CallChangeReceiverTest {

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
        settings.putBoolean("web_api_event_state_change_1", true);
        PhoneProvider.install();
    }

    @After
    public void stopCollector() {
        collector.stop(0);
    }

    /** Sets call 7 to the given row and broadcasts its change; returns the call state event posted. */
    private JSONObject callChange(String callState, String mediaState, int incoming, int inConference, int respCode)
            throws Exception {
        ContentValues call = new ContentValues();
        call.put("_id", 7);
        call.put("farDispName", "Alice");
        call.put("farUserName", "2001");
        call.put("incoming", incoming);
        call.put("inConference", inConference);
        call.put("respCode", respCode);
        call.put("callState", callState);
        call.put("mediaState", mediaState);
        call.put("msDurationConnect", 0);
        app.getContentResolver().delete(PhoneProvider.uri("calls"), null, null);
        app.getContentResolver().insert(PhoneProvider.uri("calls"), call);
        app.sendBroadcast(new Intent("cisco.intent.action.CALL_CHANGED")
                .putExtra("cisco.intent.extra.callStateChanged", true)
                .putExtra("cisco.intent.extra.callstate", callState)
                .putExtra("cisco.intent.extra.callid", 7)
                .putExtra("cisco.intent.extra.tableIndex", 0));
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(posts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void incomingCallIsPosted() throws Exception {
        settings.putBoolean("web_api_event_incoming_1", true);

        JSONObject first = callChange("CALL_STATE_INCOMING", "MEDIA_STATE_NULL", 1, 0, 0);
        JSONObject second = new JSONObject(posts.poll(10, TimeUnit.SECONDS));

        JSONObject incoming = first.has("lineinfo") ? second : first;
        JSONObject state = first.has("lineinfo") ? first : second;
        assertEquals("incomingcallevent", incoming.getString("event"));
        assertEquals("Alice", incoming.getString("callingpartyname"));
        assertEquals("Line One", incoming.getString("calledpartyname"));
        assertEquals("1", incoming.getString("line"));
        assertEquals("Offering", state.getJSONObject("lineinfo").getJSONObject("callinfo").getString("callstate"));
    }

    /** The call state posted follows the call row: ringing back, held, in a conference. */
    @Test
    public void callStateFollowsTheCallRow() throws Exception {
        assertEquals("Ringback", callState(callChange("CALL_STATE_EARLY", "MEDIA_STATE_NULL", 0, 0, 180)));
        assertEquals("CallHold", callState(callChange("CALL_STATE_CONFIRMED", "MEDIA_STATE_LOCAL_HOLD", 0, 0, 200)));
        assertEquals("CallConference", callState(callChange("CALL_STATE_CONFIRMED", "MEDIA_STATE_ACTIVE", 1, 1, 200)));
    }

    private static String callState(JSONObject event) throws Exception {
        return event.getJSONObject("lineinfo").getJSONObject("callinfo").getString("callstate");
    }
}
