package app.webhandler;

import static app.webhandler.WebServerFixture.body;
import static app.webhandler.WebServerFixture.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPIJob;

import keystore.AndroidKeyStore;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The HTTPS listener (5124) with a web password set by the phone: the login gate in front of the
 * pages and the login form's POST to /authenticate.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHandlerTest {
    private Application app;
    private ServiceController<WebAPIJob> service;

    @Before
    public void startServer() throws Exception {
        WebServerFixture.waitForFreePorts(5123, 5124);
        app = RuntimeEnvironment.getApplication();
        SettingsProvider settings = SettingsProvider.getInstance(app);
        settings.putBoolean("web_api_webaccess_enable", true);
        settings.putBoolean("web_api_enable_disable", false);
        // the settings store outlives the test's application: a new device has no key pair yet
        settings.putString("rsa_public_key_web_password", null);
        settings.putBoolean("has_web_password", false);
        Security.addProvider(new AndroidKeyStore());
        WebServerFixture.deliverCertificate(app);
        app.sendBroadcast(new Intent("cisco.intent.action.CRYPTOGRAPHY_REQUEST").putExtra("actionValue", 2)
                .putExtra("web_password", "Secret1"));
        shadowOf(Looper.getMainLooper()).idle();
        service = WebServerFixture.startServer(5124);
    }

    @After
    public void stopServer() {
        service.destroy();
        Security.removeProvider("AndroidKeyStore");
        SettingsProvider settings = SettingsProvider.getInstance(app);
        settings.putString("webPassword", null);
        settings.putString("rsa_public_key_web_password", null);
        settings.putBoolean("forced_authenticate_web_access", false);
        settings.putBoolean("has_web_password", false);
    }

    /** POSTs /authenticate with the password encrypted as js/login.js does (WebCrypto RSA-OAEP, SHA-1). */
    private HttpsURLConnection authenticate(String password) throws Exception {
        String script = body(open("/js/login.js"));
        Matcher key = Pattern.compile("rsaPublicKey = \"([^\"]+)\"").matcher(script);
        assertTrue(script, key.find());
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(key.group(1)))),
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        HttpsURLConnection connection = open("/authenticate");
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Web-Password", Base64.getEncoder().encodeToString(
                cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        return connection;
    }

    @Test
    public void withoutSessionPagesAnswerTheLoginPage() throws Exception {
        HttpsURLConnection page = open("/Network_information");
        assertEquals(200, page.getResponseCode());
        assertEquals("", Jsoup.parse(body(page)).getElementById("lblError").text());
        assertEquals("", body(open("/css/style.css")));
    }

    @Test
    public void rightPasswordGivesSessionCookieAndHome() throws Exception {
        HttpsURLConnection login = authenticate("Secret1");
        assertEquals(302, login.getResponseCode());
        assertEquals("/Device_information", login.getHeaderField("Location"));
        String cookie = login.getHeaderField("Set-Cookie");
        assertTrue(cookie, cookie.matches("id=[-0-9a-f]{36}; path=/; Secure; HttpOnly; SameSite=Strict; Expires=.*"));

        HttpsURLConnection home = open("/Device_information");
        home.setRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(';')));
        assertEquals("robolectric", Jsoup.parse(body(home)).getElementById("model_number").text());
        assertTrue(home.getHeaderField("Set-Cookie").startsWith(cookie.substring(0, cookie.indexOf(';') + 1)));
    }

    /** The login page while logged in sends home for now only: the browser keeps no permanent redirect. */
    @Test
    public void loginPageWhileLoggedInRedirectsHomeForNow() throws Exception {
        String cookie = authenticate("Secret1").getHeaderField("Set-Cookie");
        HttpsURLConnection login = open("/authenticate");
        login.setRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(';')));
        assertEquals(302, login.getResponseCode());
        assertEquals("/Device_information", login.getHeaderField("Location"));
    }

    /** Another cookie before the session cookie: the session's id is the one written back. */
    @Test
    public void sessionIdIsKeptAfterAnotherCookie() throws Exception {
        String cookie = authenticate("Secret1").getHeaderField("Set-Cookie");
        String id = cookie.substring(0, cookie.indexOf(';') + 1);
        HttpsURLConnection home = open("/Device_information");
        home.setRequestProperty("Cookie", "theme=dark; " + id);
        assertTrue(home.getHeaderField("Set-Cookie").startsWith(id));
    }

    @Test
    public void wrongPasswordGivesLoginPageWithError() throws Exception {
        HttpsURLConnection login = authenticate("secret2");
        assertEquals(200, login.getResponseCode());
        assertEquals("Incorrect password", Jsoup.parse(body(login)).getElementById("lblError").text());
        assertEquals(null, login.getHeaderField("Set-Cookie"));
    }

    /** A new password from the phone ends open sessions: the cookie is expired and the login page comes back. */
    @Test
    public void newPhonePasswordEndsTheSession() throws Exception {
        String cookie = authenticate("Secret1").getHeaderField("Set-Cookie");
        app.sendBroadcast(new Intent("cisco.intent.action.CRYPTOGRAPHY_REQUEST").putExtra("actionValue", 2)
                .putExtra("web_password", "Secret2"));
        shadowOf(Looper.getMainLooper()).idle();

        HttpsURLConnection page = open("/Device_information");
        page.setRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(';')));
        assertEquals("", Jsoup.parse(body(page)).getElementById("lblError").text());
        assertTrue(page.getHeaderField("Set-Cookie").startsWith(cookie.substring(0, cookie.indexOf(';') + 1)));
        assertEquals(302, authenticate("Secret2").getResponseCode());
    }

    /** A password that was set but could not be kept (crypto failure) gives the crypto error page and asks the phone to resend. */
    @Test
    public void lostPasswordGivesCryptoErrorPage() throws Exception {
        SettingsProvider.getInstance(app).putString("webPassword", null);
        SettingsProvider.getInstance(app).putBoolean("has_web_password", true);
        String html = body(open("/Device_information"));
        assertTrue(html, html.contains("crypto_error.css"));
        Intent reload = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.cisco.intent.action.UCM_CLIENT", reload.getAction());
        assertEquals(20, reload.getIntExtra("actionValue", 0));
    }
}
