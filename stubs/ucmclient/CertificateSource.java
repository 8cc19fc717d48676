package ucmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the certificate source com.cisco.ucmclient: answers a request
 * com.cisco.intent.action.UCM_CLIENT with actionValue 9 and sender_package_name by making a
 * self-signed certificate and key on this machine at that moment (openssl, RSA 2048, for
 * 127.0.0.1/localhost) and sending them back on the same action to that package, guarded by
 * com.cisco.ucmclient.permission.SHARE_FILES: actionValue 9, "certificate" (PEM X.509) and
 * "private_key" (PEM PKCS#8). Its own replies, which carry a certificate, are not requests.
 */
public class CertificateSource extends BroadcastReceiver {

    static final String ACTION = "com.cisco.intent.action.UCM_CLIENT";
    static final String PERMISSION = "com.cisco.ucmclient.permission.SHARE_FILES";

    public static CertificateSource install(Context context) {
        CertificateSource source = new CertificateSource();
        context.registerReceiver(source, new IntentFilter(ACTION), PERMISSION, null, Context.RECEIVER_EXPORTED);
        System.out.println("[ucmclient] listening to " + ACTION);
        return source;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sender = intent.getStringExtra("sender_package_name");
        if (intent.getIntExtra("actionValue", -1) != 9 || intent.hasExtra("certificate") || sender == null) {
            return;
        }
        try {
            Path dir = Files.createTempDirectory("ucmclient");
            File key = dir.resolve("key.pem").toFile();
            File certificate = dir.resolve("certificate.pem").toFile();
            try {
                Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
                        "-keyout", key.getPath(), "-out", certificate.getPath(), "-days", "365",
                        "-subj", "/CN=" + sender, "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost")
                        .redirectErrorStream(true).redirectOutput(dir.resolve("openssl.log").toFile()).start();
                if (!openssl.waitFor(60, TimeUnit.SECONDS) || openssl.exitValue() != 0) {
                    openssl.destroyForcibly();
                    System.out.println("[ucmclient] openssl failed: "
                            + new String(Files.readAllBytes(dir.resolve("openssl.log")), StandardCharsets.UTF_8));
                    return;
                }
                Intent reply = new Intent(ACTION);
                reply.setPackage(sender);
                reply.putExtra("actionValue", 9);
                reply.putExtra("certificate", new String(Files.readAllBytes(certificate.toPath()), StandardCharsets.UTF_8));
                reply.putExtra("private_key", new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8));
                context.sendBroadcast(reply, PERMISSION);
                System.out.println("[ucmclient] certificate sent to " + sender);
            } finally {
                for (File file : dir.toFile().listFiles()) {
                    file.delete();
                }
                dir.toFile().delete();
            }
        } catch (IOException e) {
            System.out.println("[ucmclient] cannot make a certificate: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
