package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.welviro.preferenceui.SettingsProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.protocol.BasicHttpContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import webapi.MediaPlayerHandler;

/**
 * The rules of the /push route: method, Digest check, body wrapper, priority filter, the stages
 * that wake or notify other apps, and command pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRequestHandlerTest {

    private Application app;
    private SettingsProvider settings;
    private PushRequestHandler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = SettingsProvider.getInstance(app);
        // the store outlives a test: start from no settings
        for (String key : settings.getAll().keySet()) settings.putString(key, null);
        settings.putString("web_api_push_username", "push");
        settings.putString("web_api_push_password", "pushpass");
        settings.putString("push_message_priority", "All");
        handler = new PushRequestHandler(app);
        // the first nonce comes from the scheduler thread just after the authenticator is built
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            try {
                handler.handle(new BasicClassicHttpRequest("POST", "/push"), new BasicClassicHttpResponse(200),
                        new BasicHttpContext());
                break;
            } catch (IndexOutOfBoundsException noNonceYet) {
                if (System.currentTimeMillis() > end) throw noNonceYet;
            }
        }
    }

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends the request once without credentials, then with the Digest answer to the challenge. */
    private BasicClassicHttpResponse post(String body, ContentType type) throws Exception {
        BasicClassicHttpResponse challenge = new BasicClassicHttpResponse(200);
        handler.handle(new BasicClassicHttpRequest("POST", "/push"), challenge, new BasicHttpContext());
        assertEquals(401, challenge.getCode());
        Matcher m = Pattern.compile("nonce=\"([0-9a-f]{32})\"").matcher(challenge.getFirstHeader("WWW-Authenticate").getValue());
        assertTrue(m.find());
        String response = md5(md5("push:PUSH Authentication:pushpass") + ":" + m.group(1) + ":" + md5("POST:/push"));

        BasicClassicHttpRequest request = new BasicClassicHttpRequest("POST", "/push");
        request.addHeader("Authorization", "Digest username=\"push\", realm=\"PUSH Authentication\", nonce=\""
                + m.group(1) + "\", uri=\"/push\", response=\"" + response + "\"");
        if (body != null) request.setEntity(new StringEntity(body, type));
        BasicClassicHttpResponse answer = new BasicClassicHttpResponse(200);
        handler.handle(request, answer, new BasicHttpContext());
        return answer;
    }

    private static String text(BasicClassicHttpResponse response) throws Exception {
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
    }

    @Test
    public void otherMethodsGet400WithoutChallenge() throws Exception {
        BasicClassicHttpResponse response = new BasicClassicHttpResponse(200);
        handler.handle(new BasicClassicHttpRequest("GET", "/push"), response, new BasicHttpContext());

        assertEquals(400, response.getCode());
        assertNull(response.getFirstHeader("WWW-Authenticate"));
    }

    @Test
    public void postWithoutBodyAnswersNoMessageEnclosed() throws Exception {
        BasicClassicHttpResponse response = post(null, null);

        assertEquals(200, response.getCode());
        assertEquals("No message enclosed", text(response));
    }

    @Test
    public void unwrappedBodiesAndRejectedPrioritiesFail() throws Exception {
        assertEquals("Message failed", text(post("<?xml version=\"1.0\"?><WelviroIPPhone><Data>hi</Data></WelviroIPPhone>",
                ContentType.TEXT_XML)));
        assertEquals("Message failed", text(post("<WelviroIPPhone><Data priority=\"urgent\">hi</Data></WelviroIPPhone>",
                ContentType.TEXT_XML)));
        settings.putString("push_message_priority", "Critical");
        assertEquals("Message failed", text(post("<WelviroIPPhone><Data priority=\"normal\">hi</Data></WelviroIPPhone>",
                ContentType.TEXT_XML)));

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void urlPushGetsTheRootUrlAndNoPriorityMeansCritical() throws Exception {
        settings.putString("push_server_root_url", "http://server/");

        assertEquals("Message accepted", text(post("<WelviroIPPhone><URL>page.xml</URL></WelviroIPPhone>", ContentType.TEXT_XML)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("http://server/page.xml", started.getStringExtra("message"));
        assertEquals(0, started.getIntExtra("type", -1));
        assertEquals(0, started.getIntExtra("priority", -1));
    }

    @Test
    public void selfClosingDataIsAnEmptyMessage() throws Exception {
        assertEquals("Message accepted", text(post("<WelviroIPPhone><Data priority=\"Normal\"/></WelviroIPPhone>", ContentType.TEXT_XML)));
        assertEquals("", shadowOf(app).getNextStartedService().getStringExtra("message"));
    }

    @Test
    public void notifyExternalAppWakesThatAppOnly() throws Exception {
        BasicClassicHttpResponse response = post(
                "<WelviroIPPhone><Data notifyExternalApp=\"com.example.app\">x</Data></WelviroIPPhone>", ContentType.TEXT_XML);

        assertEquals(200, response.getCode());
        assertEquals("", text(response));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent wake = sent.get(sent.size() - 1);
        assertEquals("com.cisco.intent.action.WEB_API_UPDATE", wake.getAction());
        assertEquals("com.example.app", wake.getPackage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void commandPushDialsTelAndRefusesKeys() throws Exception {
        ContentType webx = ContentType.create("application/x-com-welviro-webx");

        assertEquals("Message accepted", text(post("<WelviroIPPhone><Data>tel:5551234</Data></WelviroIPPhone>", webx)));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent call = sent.get(sent.size() - 1);
        assertEquals("cisco.intent.system.action.ACTION_CALL", call.getAction());
        assertEquals("com.cisco.phone", call.getPackage());
        assertEquals("5551234", call.getStringExtra("cisco.intent.system.phoneNumber"));

        assertEquals("Message failed", text(post("<WelviroIPPhone><Data>key:Services</Data></WelviroIPPhone>", webx)));
        assertEquals("Message failed", text(post("<WelviroIPPhone><Data>tel:55x1</Data></WelviroIPPhone>", webx)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A play command's media: a play over a running one, then the stop, restores volume and zen mode. */
    @Test
    public void playbackStopRestoresVolumeAndZenMode() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        String tone = "http://server/tone.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayerHandler player = MediaPlayerHandler.getInstance(app);

        player.playMedia(tone, 50, null);
        player.playMedia(tone, 80, null);
        assertEquals(max * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        player.stopPlayer();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
    }
}
