/*
 * Checks that phone broadcasts become HTTP POSTs. A local HttpServer on a free loopback port
 * serves as the configured event URL, and each request body it receives goes into a blocking
 * queue. Each test turns on one event kind in the shared settings store, sends a broadcast through
 * the application, and idles the main looper so the receivers run. It then polls the queue with a
 * timeout and parses the body as JSON. Call tests first fill the phone provider's calls table, and
 * location tests drive the GetLocationUpdates service by hand.
 */
package com.welviro.slnkwebapi.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpServer;
import com.welviro.slnkwebapi.webapi.GetLocationUpdates;
import com.welviro.preferenceui.SettingsProvider;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import phone.PhoneProvider;

/**
 * The phone's broadcasts (line registration, calls, SAFE alarms, user login) become events POSTed to the
 * configured URL.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);
    /**
     * Request bodies in arrival order. The server thread adds and the test thread polls, so the
     * blocking queue lets a poll wait for posts sent from other threads.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer collector;

    @Before
    public void startCollector() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // event URL is built; a backlog of 0 takes the system default.
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body, so the exchange can be closed straight away.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        // the store outlives a test: start from no settings
        for (String key : settings.getAll().keySet()) settings.putString(key, null);
        // Slot 1 is the only event target, so each test enables its event kinds under keys ending
        // in _1.
        settings.putBoolean("web_api_enable_disable", true);
        settings.putString("web_api_format_type", "JSON");
        settings.putString("web_api_event_label_1", "collector");
        settings.putString("web_api_event_url_1", "http://127.0.0.1:" + collector.getAddress().getPort() + "/");
    }

    @After
    public void stopCollector() {
        // A delay of 0 stops the server at once, so no exchange is left waiting on it after the
        // test.
        collector.stop(0);
    }

    /**
     * Broadcasts an account change on table index 1, then idles the main looper so receivers have
     * run before the caller polls the queue.
     */
    private void accountChange(boolean stateChanged, boolean registered) {
        app.sendBroadcast(new Intent("cisco.intent.action.ACCOUNT_CHANGED")
                .putExtra("cisco.intent.extra.regStateChanged", stateChanged)
                .putExtra("cisco.intent.extra.isregistered", registered)
                .putExtra("cisco.intent.extra.tableIndex", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lineRegistrationIsPosted() throws Exception {
        settings.putBoolean("web_api_event_unregistration_1", true);
        accountChange(true, false);

        JSONObject event = new JSONObject(posts.poll(10, TimeUnit.SECONDS));
        assertEquals("lineunregistrationevent", event.getString("event"));
        assertEquals(2, event.getInt("line"));
    }

    /** A broadcast without a state change, or any broadcast while WebAPI is off, posts nothing. */
    @Test
    public void unchangedStateOrDisabledWebApiPostsNothing() throws Exception {
        // Registration events are enabled, so only the missing state change can keep the first
        // broadcast from posting.
        settings.putBoolean("web_api_event_registration_1", true);
        accountChange(false, true);
        // The second broadcast does change state, so turning WebAPI off is the only thing that
        // stops it.
        settings.putBoolean("web_api_enable_disable", false);
        accountChange(true, true);

        // One second is allowed for a stray post; a post from either broadcast would make this
        // poll non-null.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    /** Sets call 7 to the given row and broadcasts its change; returns the call state event posted. */
    private JSONObject callChange(String callState, String mediaState, int incoming, int inConference, int respCode)
            throws Exception {
        // The row's _id 7 is the callid the broadcast names, so the receiver looks up this row.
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
        // Deleting first leaves exactly one row, so a row from an earlier step can't answer the
        // lookup.
        app.getContentResolver().delete(PhoneProvider.uri("calls"), null, null);
        app.getContentResolver().insert(PhoneProvider.uri("calls"), call);
        // tableIndex 0 is posted as line "1", the same index-plus-one rule as for registration.
        app.sendBroadcast(new Intent("cisco.intent.action.CALL_CHANGED")
                .putExtra("cisco.intent.extra.callStateChanged", true)
                .putExtra("cisco.intent.extra.callstate", callState)
                .putExtra("cisco.intent.extra.callid", 7)
                .putExtra("cisco.intent.extra.tableIndex", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first post is returned; any other event stays queued for the caller.
        return new JSONObject(posts.poll(10, TimeUnit.SECONDS));
    }

    /** An incoming call gives the incoming call event and the call state event, filled from the call and line rows. */
    @Test
    public void incomingCallIsPosted() throws Exception {
        settings.putBoolean("web_api_event_state_change_1", true);
        // Installs the phone provider that takes the call row and supplies the line row the event
        // is filled from.
        PhoneProvider.install();
        settings.putBoolean("web_api_event_incoming_1", true);

        JSONObject first = callChange("CALL_STATE_INCOMING", "MEDIA_STATE_NULL", 1, 0, 0);
        JSONObject second = new JSONObject(posts.poll(10, TimeUnit.SECONDS));

        // The two events can arrive in either order. Only the call state event has lineinfo, so
        // that key tells them apart.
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
        settings.putBoolean("web_api_event_state_change_1", true);
        PhoneProvider.install();
        // Each step rewrites the row. EARLY with respCode 180 gives Ringback, CONFIRMED with
        // MEDIA_STATE_LOCAL_HOLD gives CallHold, and CONFIRMED active with inConference 1 gives
        // CallConference.
        assertEquals("Ringback", callState(callChange("CALL_STATE_EARLY", "MEDIA_STATE_NULL", 0, 0, 180)));
        assertEquals("CallHold", callState(callChange("CALL_STATE_CONFIRMED", "MEDIA_STATE_LOCAL_HOLD", 0, 0, 200)));
        assertEquals("CallConference", callState(callChange("CALL_STATE_CONFIRMED", "MEDIA_STATE_ACTIVE", 1, 1, 200)));
    }

    private static String callState(JSONObject event) throws Exception {
        return event.getJSONObject("lineinfo").getJSONObject("callinfo").getString("callstate");
    }

    /**
     * With GPS on, a SAFE alarm waits for the location service that it starts; without Google Play services the
     * service finds no location, and the alarm is posted without one.
     */
    @Test
    public void safeAlarmWithGpsOnIsPostedAfterTheLocationService() throws Exception {
        settings.putBoolean("web_api_event_safe_alarm_1", true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider on, the receiver starts the location service rather than posting
        // at once.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        app.sendBroadcast(new Intent("cisco.intent.action.SAFE_ALERT")
                .putExtra("cisco.intent.extra.TYPE_FALL", true)
                .putExtra("cisco.intent.extra.SAFE_ALERT_TYPE", "fall"));
        shadowOf(Looper.getMainLooper()).idle();
        // the settings observer's thread may start WebAPIJob meanwhile
        Intent started = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> new ComponentName(app, GetLocationUpdates.class).equals(i.getComponent())).findFirst().orElse(null);
        // Other services can be in the started list, so only the intent aimed at
        // GetLocationUpdates is taken.
        assertNotNull(started);
        // Robolectric doesn't run started services by itself, so the captured intent is replayed
        // with create and startCommand, flags 0 and start id 1.
        Robolectric.buildService(GetLocationUpdates.class, started).create().startCommand(0, 1);
        // Polls in 100 ms slices at most 100 times, about 10 s in all, and idles the looper
        // between polls.
        String post = null;
        for (int i = 0; i < 100 && post == null; i++) { // the service's answer reaches the main looper from other threads
            shadowOf(Looper.getMainLooper()).idle();
            post = posts.poll(100, TimeUnit.MILLISECONDS);
        }

        JSONObject event = new JSONObject(post);
        assertEquals("safeevent", event.getString("event"));
        assertTrue(event.getBoolean("tiltalarm"));
        assertFalse(event.getBoolean("duressalarm"));
        assertEquals("fall", event.getString("alerttype"));
        // "NA" stands in the latitude field when the service found no location.
        assertEquals("NA", event.getString("latitude"));
    }

    /** The location service's timeout thread ends with the service. */
    @Test
    public void locationServiceQuitsItsThreadOnDestroy() throws Exception {
        // Threads alive before create are left out, so an older thread named WebAPI can't be taken
        // for the new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<GetLocationUpdates> service = Robolectric.buildService(GetLocationUpdates.class).create();
        // get() fails the test if create started no new thread named WebAPI.
        Thread timeout = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("WebAPI") && !before.contains(t)).findFirst().get();

        service.destroy();
        // Waits at most 5 s; isAlive then shows whether the thread really ended.
        timeout.join(5000);
        assertFalse(timeout.isAlive());
    }

    /** Hands the location service a client whose last known location is set. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        /**
         * Static, so the test can set it before the service asks the shadow for a client.
         */
        static Location last;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            // Only getLastLocation is overridden, and it returns a task already completed with
            // last.
            return new FusedLocationProviderClient(context) {
                @Override
                public Task<Location> getLastLocation() {
                    return Tasks.forResult(last);
                }
            };
        }
    }

    /** A last known location reaches the location service's listeners once. */
    @Test
    @Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
    public void lastKnownLocationIsBroadcastOnce() {
        // A non-null last location lets the service's last-location lookup broadcast during
        // create.
        ShadowLocationServices.last = new Location("fused");
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.welviro.webapi.ACTION_LOCATION_SUCCESS"));

        // Only create runs, with no startCommand, so the one broadcast has to come from create's
        // last-location lookup.
        Robolectric.buildService(GetLocationUpdates.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one: a second delivery of the same location would fail here.
        assertEquals(1, received.size());
    }

    @Test
    public void userLoginIsPosted() throws Exception {
        settings.putBoolean("web_api_event_user_login_1", true);
        // A user login broadcast on table index 1; the check covers only the event type and the
        // login text.
        app.sendBroadcast(new Intent("cisco.intent.action.USER_LOGIN_CHANGED")
                .putExtra("cisco.intent.extra.TYPE_USER", true)
                .putExtra("cisco.intent.extra.tableIndex", 1));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject event = new JSONObject(posts.poll(10, TimeUnit.SECONDS));
        assertEquals("userloginoutevent", event.getString("event"));
        assertEquals("UserLoggedIn", event.getString("login"));
    }
}
