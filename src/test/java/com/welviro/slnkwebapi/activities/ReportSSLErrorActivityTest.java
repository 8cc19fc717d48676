/*
 * Runs ReportSSLErrorActivity against a local JDK HttpServer. The server records each request to
 * /events as "METHOD body" in a queue. Before each test a pending issuer-serial key is set in the
 * CertificateRegistry singleton. The activity is launched with a certificate-details string, a raw
 * message and the server URL. The tests press OK or Cancel on its dialog, then check the resent
 * POST, the registry's whitelist and pending key, and the verdict of a
 * ChainValidatingTrustManager. Because the registry is a singleton, the key set in startServer is
 * the one OK and Cancel act on.
 */
package com.welviro.slnkwebapi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cisco.webapi.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.trust.CertificateRegistry;
import app.trust.ChainValidatingTrustManager;

/**
 * The dialog about an untrusted server certificate: OK trusts it and sends the refused POST again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSSLErrorActivityTest {

    /**
     * Requests arrive on the server's own thread, so a blocking queue carries them to the test
     * thread.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port, read back later through getAddress, and
        // backlog 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The whole body is read before responding, so the recorded text is the complete
                // POST payload.
                in.transferTo(body);
                received.add(exchange.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8.name()));
            }
            // Length -1 sends a 200 with no body, and close ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // This is the pending key that OK whitelists and Cancel clears; it must be set before
        // launch.
        CertificateRegistry.getInstance().setIssuerSerialKey("IssuerCA_5A3F");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ReportSSLErrorActivity launch() {
        // The dialog's serial-number field is filled from this details string; the raw message is
        // what gets posted again to the URL.
        Intent intent = new Intent()
                .putExtra("cisco.intent.action.SSL_EXTRA_STRING", "phone.local_Acme_5A3F_IssuerCA_Acme CA_2024-01-01_2030-01-01")
                .putExtra("EXTRA_MESSAGE_RAW", "<Event>Ring</Event>")
                .putExtra("EXTRA_MESSAGE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/events");
        return Robolectric.buildActivity(ReportSSLErrorActivity.class, intent).setup().get();
    }

    /** The details show; OK puts the pending key on the whitelist and resends the POST. */
    @Test
    public void okTrustsTheCertificateAndResends() throws Exception {
        ReportSSLErrorActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text ends in a space, so it must match exactly.
        assertEquals("Serial number : 5A3F ",
                ((TextView) dialog.findViewById(R.id.cert_serial_number)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The resend runs off the main thread, so poll waits up to 10 s for the server to record
        // it.
        assertEquals("POST <Event>Ring</Event>", received.poll(10, TimeUnit.SECONDS));
        assertTrue(CertificateRegistry.getInstance().isWhitelisted("IssuerCA_5A3F"));
        assertTrue(activity.isFinishing());
    }

    /** Cancel drops the pending key and sends nothing. */
    @Test
    public void cancelForgetsTheCertificate() throws Exception {
        ReportSSLErrorActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel leaves the registry with no pending key.
        assertNull(CertificateRegistry.getInstance().getIssuerSerialKey());
        // No request within 500 ms is taken as nothing being sent.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(activity.isFinishing());
    }

    /** Two self-signed certificates for phone.local that share the issuer and the serial number 4242. */
    private static final String[] PHONE_LOCAL = {
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBcjCCARegAwIBAgICEJIwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLcGhvbmUu\n" +
            "bG9jYWwwIBcNMjYxMjE1MjIxODIzWhgPMjEyNjExMjEyMjE4MjNaMBYxFDASBgNV\n" +
            "BAMMC3Bob25lLmxvY2FsMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE3QVjp6M7\n" +
            "S0Y2vwPwFH+dM49rpdy2RQ3KVu/rOAhcOBP+3Zo1vZPRD+NDyWaNpQ44w56qy5zi\n" +
            "DZ/3PJuS6aBN+qNTMFEwHQYDVR0OBBYEFBWNbn7ctmjLp7WV4b6cc0lde4qyMB8G\n" +
            "A1UdIwQYMBaAFBWNbn7ctmjLp7WV4b6cc0lde4qyMA8GA1UdEwEB/wQFMAMBAf8w\n" +
            "CgYIKoZIzj0EAwIDSQAwRgIhAJAIfRjaRfYhS5f0AphC1nXpGsN6PuDdBl6MJRdP\n" +
            "Hv9fAiEAzGX5UmVCGy4BTFOv3GnUb/ZACofkzcLcUlI9jyc3eCA=\n" +
            "-----END CERTIFICATE-----\n",
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBcDCCARegAwIBAgICEJIwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLcGhvbmUu\n" +
            "bG9jYWwwIBcNMjYxMjE1MjIxODIzWhgPMjEyNjExMjEyMjE4MjNaMBYxFDASBgNV\n" +
            "BAMMC3Bob25lLmxvY2FsMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbzJq4cl4\n" +
            "DLkLvFEn8bnABmGmGR6hq35yN3kw/6a3T+RYw6Y1wGDcjZ8jV2PXzPRcYIM2JGbp\n" +
            "FTsOtFyWUvPciqNTMFEwHQYDVR0OBBYEFJEAjn6SjP90P+jmbka4u4fnIhJyMB8G\n" +
            "A1UdIwQYMBaAFJEAjn6SjP90P+jmbka4u4fnIhJyMA8GA1UdEwEB/wQFMAMBAf8w\n" +
            "CgYIKoZIzj0EAwIDRwAwRAIga7cnlsXDe5syu9EiEEaVkAL7dSrdmU1FQ08aeCNz\n" +
            "HzsCICKtQ0u6m61rcN690u5zvBbLoMMIyYXKFKRiSrX6KZG2\n" +
            "-----END CERTIFICATE-----\n"};

    /**
     * Parses one PEM text into an X509Certificate; PEM is plain ASCII, so US_ASCII bytes lose
     * nothing.
     */
    private static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /** OK trusts the certificate refused before, not another one with the same issuer and serial number. */
    @Test
    public void okTrustsOnlyTheRefusedCertificate() throws Exception {
        // An empty key store gives the trust manager no anchors, so the self-signed certificate
        // can pass only through the dialog's OK.
        KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initialises the store empty; an unloaded KeyStore throws on use.
        none.load(null);
        ChainValidatingTrustManager trust = new ChainValidatingTrustManager(none);
        X509Certificate[] refused = {certificate(PHONE_LOCAL[0])};
        X509Certificate[] other = {certificate(PHONE_LOCAL[1])};
        // This refusal is what the following OK acts on.
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(refused, "ECDHE_ECDSA"));

        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refused certificate now passes without throwing.
        trust.checkServerTrusted(refused, "ECDHE_ECDSA");
        // The other certificate shares the issuer and the serial number yet is still refused, so
        // trust is bound to the refused certificate itself, not to its issuer-serial key.
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(other, "ECDHE_ECDSA"));
    }
}
