/*
 * The HTTPS listener on 5124 runs with web access on, the web API off and no web password. Pages
 * are requested through the shared fixture and checked with jsoup: filled info pages, asset types,
 * the error page, and the redirects and broadcasts behind page buttons. Phone data comes from the
 * installed provider and preference stores, and a test can reinstall these with its own values
 * before its request. Setup waits until 5123 and 5124 are both free, since the previous test's
 * server may still hold them, and each test destroys its service afterwards.
 */
package handlers;

import static app.webhandler.WebServerFixture.body;
import static app.webhandler.WebServerFixture.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.deviceinfo2.BaseDeviceInfo;
import app.webapi.WebApiUtils;
import app.webhandler.WebServerFixture;

import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPIJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import logging.LoggingApp;
import phone.PhoneProvider;
import phone.PreferenceStores;

/**
 * The web UI on the HTTPS listener (5124) without a web password: the info pages, assets, the 404
 * page and the page buttons' actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRequestHandlerTest {
    private Application app;
    private ServiceController<WebAPIJob> service;

    @Before
    public void startServer() throws Exception {
        WebServerFixture.waitForFreePorts(5123, 5124);
        app = RuntimeEnvironment.getApplication();
        SettingsProvider settings = SettingsProvider.getInstance(app);
        settings.putBoolean("web_api_webaccess_enable", true);
        // With the web API off, its routes are left out and only web access is served.
        settings.putBoolean("web_api_enable_disable", false);
        // the settings store outlives the test's application: no web password here
        settings.putString("webPassword", null);
        settings.putBoolean("has_web_password", false);
        settings.putBoolean("uploading_problem_report", false);
        PhoneProvider.install();
        PreferenceStores.install();
        WebServerFixture.deliverCertificate(app);
        service = WebServerFixture.startServer(5124);
    }

    @After
    public void stopServer() {
        service.destroy();
    }

    @Test
    public void deviceInformationPageIsFilled() throws Exception {
        Properties phoneValues = new Properties();
        // The value under this key is expected in the sip_config_client_tftp1 cell; the model
        // number is Robolectric's own "robolectric".
        phoneValues.setProperty("com.cisco.phone/TFTP server 1", "192.0.2.5");
        PreferenceStores.install(phoneValues);
        HttpsURLConnection page = open("/");
        assertEquals(200, page.getResponseCode());
        Document html = Jsoup.parse(body(page));
        assertEquals("robolectric", html.getElementById("model_number").text());
        assertEquals("192.0.2.5", html.getElementById("sip_config_client_tftp1").text());
        assertEquals("no-cache, no-store, must-revalidate", page.getHeaderField("Cache-Control"));
    }

    @Test
    public void networkInformationPageShowsTheDhcpLease() throws Exception {
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x1401A8C0; // 192.168.1.20, first octet in the lowest byte
        lease.serverAddress = 0x0101A8C0;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
        Document html = Jsoup.parse(body(open("/Network_information")));
        assertEquals("192.168.1.20", html.getElementById("ip_add").text());
        assertEquals("Yes", html.getElementById("isdhcp").text());
    }

    /** Wi-Fi without an IPv4 address: no network's link gives the subnet mask. */
    @Test
    public void networkInformationWithoutWifiAddressHasNoSubnetMask() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("198.51.100.7/16"));
        shadowOf(connectivity).setLinkProperties(connectivity.getAllNetworks()[0], link);
        assertEquals("0.0.0.0", Jsoup.parse(body(open("/Network_information"))).getElementById("netmask").text());
    }

    /** Robolectric has no netstats service, so only the template comes back here. */
    @Test
    public void networkStatisticsPageAnswers() throws Exception {
        HttpsURLConnection page = open("/Network_statistics");
        assertEquals(200, page.getResponseCode());
        assertTrue(Jsoup.parse(body(page)).getElementById("tx_bytes") != null);
    }

    @Test
    public void registrationPageListsThePhoneLines() throws Exception {
        Document html = Jsoup.parse(body(open("/Registration_information")));
        // Line index 1 shows 1002. Row 0 is visible while row 4 is hidden, so unused line rows
        // stay in the page as hidden elements.
        assertEquals("1002", html.getElementById("phone_dn_1").text());
        assertEquals("Speaker", html.getElementById("auto_answer_1").text());
        assertFalse(html.getElementById("line_0").hasAttr("hidden"));
        assertTrue(html.getElementById("line_4").hasAttr("hidden"));
        assertEquals("regInfoAction?type=RestartBizPhone", html.getElementById("btn_restart_bizphone").attr("href"));
    }

    @Test
    public void assetsAreServedWithTheirTypes() throws Exception {
        HttpsURLConnection css = open("/css/style.css");
        assertTrue(css.getContentType(), css.getContentType().startsWith("text/css"));
        // The favicon path is served as image/png, and login.js must begin with its public key
        // variable.
        assertEquals("image/png", open("/favicon.ico").getContentType());
        HttpsURLConnection script = open("/js/login.js");
        assertTrue(script.getContentType().startsWith("text/javascript"));
        assertTrue(body(script).startsWith("var rsaPublicKey = "));
    }

    /** An empty asset has no bytes available: the copy ends at its first read. */
    @Test
    public void emptyAssetIsCopiedAtOnce() throws Exception {
        File empty = File.createTempFile("empty", ".css");
        empty.deleteOnExit();
        // A one-element array lets the anonymous stream count its reads; the assertion inside read
        // stops a copy that is still reading after 10 calls instead of letting it spin.
        int[] reads = {0};
        // copyStream is private, so it is called by reflection with the size from available(), 0
        // for an empty file; exactly one read, which returns -1, is expected.
        Method copy = WebApiUtils.class.getDeclaredMethod("copyStream", int.class, InputStream.class, OutputStream.class);
        copy.setAccessible(true);
        try (InputStream in = new FilterInputStream(new FileInputStream(empty)) {
            @Override
            public int read(byte[] buffer) throws IOException {
                assertTrue("still reading", ++reads[0] < 10);
                return super.read(buffer);
            }
        }) {
            copy.invoke(null, in.available(), in, new ByteArrayOutputStream());
        }
        assertEquals(1, reads[0]);
    }

    /** A line with no server address yet: the registration pages are still filled. */
    @Test
    public void lineWithoutServerAddressStillFillsTheRegistrationPage() throws Exception {
        ContentValues noServer = new ContentValues();
        noServer.putNull("curServerAddr");
        // Account 1 loses its curServerAddr. Both the served registration page and the device info
        // page built directly must still fill in their line numbers.
        app.getContentResolver().update(PhoneProvider.uri("accts"), noServer, "_id=?", new String[]{"1"});
        assertEquals("1002", Jsoup.parse(body(open("/Registration_information"))).getElementById("phone_dn_1").text());
        assertEquals("Line One", Jsoup.parse(BaseDeviceInfo.getInstance().getDeviceInfoPage()).getElementById("phone_dn_0").text());
    }

    /** Unknown paths, and log paths with a parent segment however encoded, get the 404 page (status 200). */
    @Test
    public void unknownAndParentPathsGetTheErrorPage() throws Exception {
        // There are three cases: a plain unknown path, literal .. segments, and %252e, which
        // decodes once to %2e and twice to a dot. All three must get the error page.
        for (String path : new String[]{"/nothing_here", "/sdcard/LoggerAppDebugData/../../etc/passwd",
                "/x/ToBeUploaded/%252e%252e/%252e%252e/etc/passwd"}) {
            HttpsURLConnection page = open(path);
            assertEquals(path, 200, page.getResponseCode());
            // The error page comes back with status 200; the 404 appears only in its error_code
            // element.
            assertEquals(path, "404", Jsoup.parse(body(page)).getElementById("error_code").text());
        }
    }

    @Test
    public void restartLinkSendsServiceControlToThePhone() throws Exception {
        HttpsURLConnection action = open("/regInfoAction?type=RestartBizPhone");
        // The action answers with a 301 back to its page and sends the restart as a broadcast to
        // the phone package, with restart as the action extra.
        assertEquals(301, action.getResponseCode());
        assertEquals("/Registration_information", action.getHeaderField("Location"));
        Intent sent = lastBroadcast("cisco.intent.action.SERVICE_CONTROL");
        assertEquals("com.cisco.phone", sent.getPackage());
        assertEquals("restart", sent.getStringExtra("cisco.intent.extra.action"));
    }

    /**
     * The Device logs buttons, answered by the logging app: the problem report it writes and a capture started and
     * stopped are listed, and each link downloads the file.
     */
    @Test
    public void deviceLogsListAndServeTheLoggingAppsFiles() throws Exception {
        // LoggingApp answers the requests that the buttons send. The main looper is idled after
        // each action so its replies reach the service before the next page is read.
        LoggingApp.install(app);
        HttpsURLConnection prt = open("/deviceLogsAction?type=GeneratePRT");
        assertEquals(301, prt.getResponseCode());
        assertEquals("/Device_logs", prt.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
        // While the report is pending, the PRT button has no link; the final page, read after 2
        // seconds of looper time, shows the link again.
        assertFalse(Jsoup.parse(body(open("/Device_logs"))).getElementById("btn_generate_prt").hasAttr("href"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(301, open("/deviceLogsAction?type=NetworkTrace").getResponseCode());
        shadowOf(Looper.getMainLooper()).idle();
        // The first NetworkTrace request turns the capture on, so the button reads Stop packet
        // capture; the second request turns it off.
        assertEquals("Stop packet capture", Jsoup.parse(body(open("/Device_logs"))).getElementById("btn_capture_text").text());
        assertEquals(301, open("/deviceLogsAction?type=NetworkTrace").getResponseCode());
        shadowOf(Looper.getMainLooper()).idle();

        Document html = Jsoup.parse(body(open("/Device_logs")));
        assertEquals("deviceLogsAction?type=GeneratePRT", html.getElementById("btn_generate_prt").attr("href"));
        assertEquals("deviceLogsAction?type=NetworkTrace", html.getElementById("btn_capture").attr("href"));
        // newest first
        String report = html.getElementById("problem_reports").selectFirst("a").attr("href").trim();
        String capture = html.getElementById("network_trace").selectFirst("a").attr("href").trim();
        // The report downloads as a zip whose first entry is prt.txt with the user line. The
        // capture download must match the file under LoggingApp.ROOT byte for byte.
        try (ZipInputStream zip = new ZipInputStream(open("/" + report).getInputStream())) {
            assertEquals("prt.txt", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("user: 1001"));
        }
        File captured = new File(LoggingApp.ROOT + capture);
        assertArrayEquals(Files.readAllBytes(captured.toPath()), open("/" + capture).getInputStream().readAllBytes());
        // Both files are deleted so that later tests do not find them in the lists.
        new File(LoggingApp.ROOT + report).delete();
        captured.delete();
    }

    /**
     * Returns the last broadcast with the given action, since earlier broadcasts may share it, and
     * fails when there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertTrue(action + " not sent", found != null);
        return found;
    }

    /** On a Webex phone /status.xml is the phone's status document, with or without a DHCP lease. */
    @Test
    public void statusXmlDescribesAWebexPhone() throws Exception {
        Properties phoneValues = new Properties();
        phoneValues.setProperty("com.cisco.phone/provider_type", "WEBEX");
        PreferenceStores.install(phoneValues);
        // First an empty DhcpInfo, then none at all; both must still give the status document with
        // the model number.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        HttpsURLConnection status = open("/status.xml");
        assertEquals(200, status.getResponseCode());
        assertTrue(status.getContentType().startsWith("text/xml"));
        String xml = body(status);
        assertTrue(xml, xml.contains("<WebexPhoneStatus>") && xml.contains("<ModelNumber>robolectric</ModelNumber>"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(null);
        xml = body(open("/status.xml"));
        assertTrue(xml, xml.contains("<WebexPhoneStatus>") && xml.contains("<ModelNumber>robolectric</ModelNumber>"));
    }

    /** A Webex phone gets the Webex variants of the device and registration pages. */
    @Test
    public void webexPhoneGetsTheWebexPages() throws Exception {
        Properties phoneValues = new Properties();
        phoneValues.setProperty("com.cisco.phone/provider_type", "WEBEX");
        phoneValues.setProperty("com.cisco.phone/selected_line_acct_id", "1");
        PreferenceStores.install(phoneValues);
        assertEquals("Line Two@192.0.2.10", Jsoup.parse(body(open("/Device_information"))).getElementById("nai").text());
        assertEquals("1002", Jsoup.parse(body(open("/Registration_information"))).getElementById("line_number_1").text());
    }
}
