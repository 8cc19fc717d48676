package com.welviro.slnkwebapi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cisco.webapi.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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

/**
 * The dialog about an untrusted server certificate: OK trusts it and sends the refused POST again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSSLErrorActivityTest {

    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                received.add(exchange.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8.name()));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        CertificateRegistry.getInstance().setIssuerSerialKey("IssuerCA_5A3F");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ReportSSLErrorActivity launch() {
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
        assertEquals("Serial number : 5A3F ",
                ((TextView) dialog.findViewById(R.id.cert_serial_number)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertNull(CertificateRegistry.getInstance().getIssuerSerialKey());
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(activity.isFinishing());
    }
}
