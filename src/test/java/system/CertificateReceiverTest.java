package system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPIJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CertificateReceiverTest {

    /** The HTTPS listener gives up without a certificate; the certificate's arrival starts it again. */
    @Test
    public void certificateArrivingLaterStartsTheHttpsListener() throws Exception {
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            try (ServerSocket free = new ServerSocket(5124)) {
                break;
            } catch (IOException e) {
                assertTrue("port 5124 busy", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
        File store = new File(Files.createTempDirectory("webtls").toFile(), "tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore made = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            made.load(in, "secret".toCharArray());
        }
        Base64.Encoder pem = Base64.getMimeEncoder(64, new byte[]{'\n'});
        String certificate = "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(made.getCertificate("web").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        String key = "-----BEGIN PRIVATE KEY-----\n"
                + pem.encodeToString(made.getKey("web", "secret".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n";

        Application app = RuntimeEnvironment.getApplication();
        SettingsProvider.getInstance(app).putBoolean("web_api_webaccess_enable", true);
        SettingsProvider.getInstance(app).putString("webPassword", null);
        shadowOf(app).clearStartedServices();
        ServiceController<WebAPIJob> service = Robolectric.buildService(WebAPIJob.class).create().startCommand(0, 1);
        try {
            Thread.sleep(1000); // the listener finds no certificate and stops
            shadowOf(app).grantPermissions("com.cisco.ucmclient.permission.SHARE_FILES");
            app.sendBroadcast(new Intent("com.cisco.intent.action.UCM_CLIENT").putExtra("actionValue", 9)
                    .putExtra("certificate", certificate).putExtra("private_key", key));
            shadowOf(Looper.getMainLooper()).idle();
            Intent restart = shadowOf(app).getNextStartedService();
            assertEquals(WebAPIJob.class.getName(), restart.getComponent().getClassName());
            service.withIntent(restart).startCommand(0, 2);

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null);
            trusted.setCertificateEntry("web", made.getCertificate("web"));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            int code = 0;
            deadline = System.currentTimeMillis() + 20000;
            while (code == 0) {
                try {
                    HttpsURLConnection page = (HttpsURLConnection) new URL("https://127.0.0.1:5124/css/style.css").openConnection();
                    page.setSSLSocketFactory(tls.getSocketFactory());
                    page.setConnectTimeout(2000);
                    page.setReadTimeout(10000);
                    code = page.getResponseCode();
                } catch (IOException notYet) {
                    assertTrue("HTTPS listener not started", System.currentTimeMillis() < deadline);
                    Thread.sleep(100);
                }
            }
            assertEquals(200, code);
        } finally {
            service.destroy();
        }
    }
}
