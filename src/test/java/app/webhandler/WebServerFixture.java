package app.webhandler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welviro.slnkwebapi.webapi.WebAPIJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The setup the web server tests share: the app's listeners, a self-signed certificate for 127.0.0.1 handed
 * over as the phone's UCM client does, and a client that trusts it.
 */
public final class WebServerFixture {
    private static String certificatePem;
    private static String keyPem;
    private static SSLContext clientTls;

    private WebServerFixture() {
    }

    /** Makes the certificate once with the JDK's keytool. */
    private static synchronized void makeCertificate() throws Exception {
        if (clientTls != null) {
            return;
        }
        File store = new File(Files.createTempDirectory("webtls").toFile(), "tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        Certificate certificate = keyStore.getCertificate("web");
        Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        certificatePem = "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        keyPem = "-----BEGIN PRIVATE KEY-----\n"
                + pem.encodeToString(keyStore.getKey("web", "secret".toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null);
        trusted.setCertificateEntry("web", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        clientTls = tls;
    }

    /** Another app server on this machine (a running launcher) holds the ports: wait for it to go. */
    public static void waitForFreePorts(int... ports) throws Exception {
        long deadline = System.currentTimeMillis() + 120000;
        for (int port : ports) {
            while (true) {
                try (ServerSocket free = new ServerSocket(port)) {
                    break;
                } catch (IOException e) {
                    assertTrue("port " + port + " busy", System.currentTimeMillis() < deadline);
                    Thread.sleep(200);
                }
            }
        }
    }

    /** The phone's UCM client hands the certificate and its key to the app. */
    public static void deliverCertificate(Application app) throws Exception {
        makeCertificate();
        shadowOf(app).grantPermissions("com.cisco.ucmclient.permission.SHARE_FILES");
        app.sendBroadcast(new Intent("com.cisco.intent.action.UCM_CLIENT").putExtra("actionValue", 9)
                .putExtra("certificate", certificatePem).putExtra("private_key", keyPem));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app's server and waits until the listener on the port accepts connections. */
    public static ServiceController<WebAPIJob> startServer(int port) throws Exception {
        ServiceController<WebAPIJob> service = Robolectric.buildService(WebAPIJob.class).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return service;
            } catch (IOException e) {
                assertTrue("listener " + port + " not up", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        }
    }

    /** A request to the HTTPS listener (5124) that trusts the delivered certificate. */
    public static HttpsURLConnection open(String path) throws Exception {
        makeCertificate();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:5124" + path).openConnection();
        connection.setSSLSocketFactory(clientTls.getSocketFactory());
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    public static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
