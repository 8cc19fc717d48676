package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the phone app's XSI Messenger service com.cisco.phone/com.welviro.xsi.XsiExecuteMessageService.
 * - what=5, data "xsiMessage" = a &lt;CiscoIPPhoneExecute&gt; object: runs each ExecuteItem URL
 *   ("Dial:&lt;number&gt;" dials through the phone's NEW_OUTGOING_CALL path) and replies what=6 with
 *   "xsiMessage" = a &lt;CiscoIPPhoneResponse&gt; holding one ResponseItem per item.
 * - what=7, data int under the key null = stream index (0-based): replies what=7 with the string
 *   under the key null describing that stream, the n-th call with active media in the calls table.
 * - what=8, data "URL" = the authentication URL: requests it and replies what=8 with
 *   "authResponse" = the answer's body (or UN-AUTHORIZED when the server refuses or is not reached).
 */
public class XsiExecuteService extends Handler {

    public static final ComponentName COMPONENT =
            new ComponentName("com.cisco.phone", "com.welviro.xsi.XsiExecuteMessageService");

    private final Application app;

    private XsiExecuteService(Application app) {
        super(Looper.getMainLooper());
        this.app = app;
    }

    /** Serves binds to the service's component with this Messenger. */
    public static void install(Application app) {
        Messenger messenger = new Messenger(new XsiExecuteService(app));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COMPONENT), COMPONENT, messenger.getBinder());
        System.out.println("[phone] service " + COMPONENT.flattenToShortString());
    }

    @Override
    public void handleMessage(Message msg) {
        Messenger client = msg.replyTo;
        Bundle data = msg.getData();
        switch (msg.what) {
            case 5:
                reply(client, 6, "xsiMessage", execute(data.getString("xsiMessage")));
                break;
            case 7:
                reply(client, 7, null, streamStatistics(data.getInt(null)));
                break;
            case 8:
                String url = data.getString("URL");
                new Thread(() -> reply(client, 8, "authResponse", authenticate(url))).start();
                break;
            default:
                super.handleMessage(msg);
        }
    }

    private static void reply(Messenger client, int what, String key, String value) {
        Message answer = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString(key, value);
        answer.setData(data);
        try {
            client.send(answer);
        } catch (RemoteException | RuntimeException e) {
            System.out.println("[phone] XSI client gone: " + e);
        }
    }

    private String execute(String xml) {
        NodeList items;
        try {
            items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("ExecuteItem");
        } catch (Exception e) {
            return "<CiscoIPPhoneError Number=\"1\"/>";
        }
        StringBuilder response = new StringBuilder("<CiscoIPPhoneResponse>");
        for (int i = 0; i < items.getLength(); i++) {
            String url = ((Element) items.item(i)).getAttribute("URL");
            boolean done = false;
            if (url.regionMatches(true, 0, "Dial:", 0, 5) && url.length() > 5) {
                Intent dial = new Intent(PhoneApp.NEW_OUTGOING_CALL);
                dial.putExtra(Intent.EXTRA_PHONE_NUMBER, url.substring(5));
                new PhoneApp().onReceive(app, dial);
                done = true;
            }
            response.append("<ResponseItem Status=\"").append(done ? 0 : 1).append("\" Data=\"")
                    .append(done ? "Success" : "Unsupported URI").append("\" URL=\"")
                    .append(url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                    .append("\"/>");
        }
        return response.append("</CiscoIPPhoneResponse>").toString();
    }

    private String streamStatistics(int index) {
        try (Cursor calls = app.getContentResolver().query(PhoneProvider.uri("calls"), null,
                PhoneApp.LIVE + " AND mediaState='MEDIA_STATE_ACTIVE'", null, "_id")) {
            StringBuilder stats = new StringBuilder("<StreamingStatistics><StreamIndex>").append(index + 1)
                    .append("</StreamIndex>");
            if (index < 0 || !calls.moveToPosition(index)) {
                return stats.append("<StreamStatus>Not Ready</StreamStatus></StreamingStatistics>").toString();
            }
            long start = calls.getLong(calls.getColumnIndexOrThrow("nanoStartConnect"));
            return stats.append("<StreamStatus>Active</StreamStatus><CallId>")
                    .append(calls.getInt(calls.getColumnIndexOrThrow("_id"))).append("</CallId><RemoteUser>")
                    .append(calls.getString(calls.getColumnIndexOrThrow("farUserName"))).append("</RemoteUser><Duration>")
                    .append(start == 0 ? 0 : (System.nanoTime() - start) / 1_000_000_000L)
                    .append("</Duration></StreamingStatistics>").toString();
        }
    }

    private static String authenticate(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != 200) {
                    return "UN-AUTHORIZED (HTTP " + connection.getResponseCode() + ")";
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return "UN-AUTHORIZED (" + e + ")";
        }
    }
}
