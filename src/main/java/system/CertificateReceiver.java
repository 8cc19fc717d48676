package system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.webapi.WebAPIJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;

import app.telephony.LogUtil;

/**
 * Receives the reply of com.cisco.ucmclient to the UCM_CLIENT request that WebAPI sends
 * (actionValue 9), and stores the HTTPS server's certificate and private key in the app's files
 * directory. The reply carries both as PEM text: the extra "certificate" holds the X.509
 * certificate ("-----BEGIN CERTIFICATE-----") and the extra "private_key" the PKCS#8 RSA key
 * ("-----BEGIN PRIVATE KEY-----"). HttpsServer reads the two files back through
 * LoginScripts.parseCertificate and LoginScripts.parsePrivateKey.
 */
public class CertificateReceiver extends BroadcastReceiver {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final String CERTIFICATE_FILE = "webapi_certificate.pem";
    private static final String KEY_FILE = "webapi_private_key.pem";

    /**
     * Null until the application has been created.
     */
    public static String getCertificatePath() {
        return getFilePath(CERTIFICATE_FILE);
    }

    public static String getKeyPath() {
        return getFilePath(KEY_FILE);
    }

    private static String getFilePath(String name) {
        WebAPI app = WebAPI.getInstance();
        if (app == null) {
            return null;
        }
        return new File(app.getFilesDir(), name).getPath();
    }

    /**
     * Writes to a temporary file first, so a reader never sees a half-written file.
     */
    private static void writeFile(String path, String content) throws IOException {
        File file = new File(path);
        File tmp = new File(path + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot store " + path);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.cisco.intent.action.UCM_CLIENT".equals(intent.getAction())
                || intent.getIntExtra("actionValue", 9) != 9) {
            return;
        }
        String certificate = intent.getStringExtra("certificate");
        String privateKey = intent.getStringExtra("private_key");
        if (TextUtils.isEmpty(certificate) || TextUtils.isEmpty(privateKey)
                || getCertificatePath() == null) {
            LogUtil.logError("WebAPI", logTag, "onReceive", "No certificate or key received");
            return;
        }
        try {
            // The key is stored first: the certificate file is what marks the pair as present.
            writeFile(getKeyPath(), privateKey);
            writeFile(getCertificatePath(), certificate);
            LogUtil.logInfo("WebAPI", logTag, "onReceive", "Certificate and key stored");
        } catch (IOException e) {
            LogUtil.logError("WebAPI", logTag, "onReceive", "Exception:" + e.toString());
            return;
        }
        // The HTTPS listener stops when it starts without a certificate; a start command of the
        // running service starts it again with the stored pair.
        if (WebAPIJob.isRunning) {
            context.startService(new Intent(context, WebAPIJob.class));
        }
    }
}
