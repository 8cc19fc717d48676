/*
 * Performs outgoing HTTP and HTTPS calls: fetching and decoding images, and posting text bodies to
 * a poll-response address. Both paths choose a plain or secured connection by the URL's protocol,
 * use 3-second connect and read timeouts, and release the connection in a finally block. Secured
 * connections get a fresh socket factory built on ChainValidatingTrustManager, plus a hostname
 * check that falls back to a registry of whitelisted certificates. TLS failures turn into
 * user-facing notifications or, for a post, an activity that reports the certificate error.
 */
package net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.telephony.LogUtil;
import app.trust.CertificateRegistry;
import app.trust.ChainValidatingTrustManager;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.activities.ReportSSLErrorActivity;
import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import org.apache.hc.core5.http.ContentType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

import webapi.ChannelManager;

public class WebConnector {

    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Sent as the Content-Type of image requests when getBitmap is asked to set it.
     */
    private static final ContentType imageMediaType = ContentType.parse("image/*");
    private static volatile WebConnector instance=null;
    private final Context context;

    private WebConnector() {
        context = WebAPI.getInstance().getApplicationContext();
    }

    /**
     * Null-tolerant, so finally blocks can call it even when no connection was opened.
     */
    private void disconnect(HttpURLConnection connection) {
        if (connection != null)
            connection.disconnect();
    }

    /**
     * Double-checked lazy creation; the volatile field keeps the unlocked check from seeing a
     * half-built instance.
     */
    public static WebConnector getInstance() {
        if (instance == null) {
            synchronized (WebConnector.class) {
                if (instance == null) {
                    instance = new WebConnector();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the decoded bitmap, or null when the protocol is neither http nor https, when the
     * status is neither 200 nor a redirect, when decoding fails, or when any error other than a
     * redirect occurs.
     */
    public Bitmap getBitmap(URL myURL, boolean setContentTypeImage) throws RedirectException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Bitmap bitmap = null;

        LogUtil.logFatal("WebAPI", tag,
                "getBitmap", "URL:" + myURL);

        try {
            String protocol = myURL.getProtocol();

            String contentType = null;
            if (setContentTypeImage)
                contentType = imageMediaType.getMimeType();

            if (protocol.equalsIgnoreCase("http")) {
                connection = openPlainConnectionWithType(myURL, contentType, false);
            } else if (protocol.equalsIgnoreCase("https")) {
                connection = openSecuredConnectionWithType(myURL, contentType, false);
            }
            if (connection != null) {

                connection.connect();
                connection.setInstanceFollowRedirects(true);

                int statusCode = connection.getResponseCode();
                LogUtil.logFatal("WebAPI", tag,
                        "getBitmap", "Status Code : " + statusCode);

                // Only 200 yields a stream; any other non-redirect code leaves inputStream null,
                // and BitmapFactory.decodeStream returns null for a null stream.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                } else {
                    // 301, 302, 303 and 305 reach the caller as a RedirectException holding the
                    // Location header, which is null if the server sent none.
                    if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == HttpURLConnection.HTTP_USE_PROXY)
                        throw new RedirectException(connection.getHeaderField("Location"));
                }
            }

            bitmap = BitmapFactory.decodeStream(inputStream);

        } catch (RedirectException re) {
            LogUtil.logError("WebAPI", tag,
                    "getBitmap", "Exception: RedirectionException while getting bitmap");
            // Rethrown so the caller sees the redirect; every other exception is logged and the
            // method falls through to return null.
            throw re;
        } catch (SSLPeerUnverifiedException suex) {
            // Catch order matters: both SSL exceptions extend IOException, so they must come
            // before the IOException catch to reach their notifications.
            LogUtil.logError("WebAPI", tag,
                    "getBitmap", "Exception: SSLPeerUnverifiedException - " + suex.getMessage());
            showHostNotification(suex.getLocalizedMessage());
        } catch (SSLHandshakeException sex) {
            LogUtil.logError("WebAPI", tag,
                    "getBitmap", "Exception: SSLHandshakeException - " + sex.getMessage());
            showCertNotification();
        } catch (IOException e) {
            LogUtil.logError("WebAPI", tag,
                    "getBitmap", "Exception: IOException - " + e.getMessage());
        } catch (Exception e) {
            LogUtil.logError("WebAPI", tag,
                    "getBitmap", "Exception - " + e.getMessage());
        } finally {
            // Runs on every exit, including the rethrown redirect, so the stream and the
            // connection are released either way.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.logError("WebAPI", tag,
                            "getBitmap", "Exception: Could not close stream - " + e.getMessage());
                }
            }
            disconnect(connection);
        }
        return bitmap;
    }

    /**
     * Posts requestText to pollResponseURI. Returns false for an empty URI or any thrown
     * exception. Returns true once the response has been read, whatever its status code, and also
     * when the protocol is neither http nor https and nothing is sent.
     */
    public Boolean sendPost(String requestText, String pollResponseURI) {
        LogUtil.logDebug("WebAPI", tag,
                "sendPostToURI", "");
        if (TextUtils.isEmpty(pollResponseURI)) {
            LogUtil.logWarning("WebAPI", tag,
                    "sendPostToURI", "Poll Response URL not set.  Ignoring.");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            URL myURL = new URL(pollResponseURI);
            String protocol = myURL.getProtocol();
            if (protocol.equalsIgnoreCase("http")) {
                connection = openPlainConnection(myURL);
            } else if (protocol.equalsIgnoreCase("https")) {
                connection = openSecuredConnection(myURL);
            }

            if (connection != null) {
                // getOutputStream opens the connection itself, so the body is written first and
                // the following connect() has no further effect.
                writeRequestBody(connection, requestText);
                connection.connect();
                handleResponse(connection);
            }

        } catch (SSLPeerUnverifiedException suex) {
            LogUtil.logTodoError("WebAPI",
                    "sendPostToURI : " + suex.getMessage());
            showHostNotification(suex.getLocalizedMessage());
            return false;
        } catch (SSLHandshakeException sex) {
            LogUtil.logTodoError("WebAPI",
                    "sendPostToURI : " + sex.getMessage());
            // A handshake failure opens the certificate error report with the original body and
            // URI instead of posting a notification.
            startSslErrorActivity(requestText,pollResponseURI);
            return false;
        } catch (Exception e) {
            LogUtil.logTodoError("WebAPI",
                    "sendPostToURI : " + e.getMessage());
            return false;
        } finally {
            disconnect(connection);
        }
        return true;
    }

    /**
     * Used for posts: it always sends a text Content-Type and enables output, unlike
     * openPlainConnectionWithType.
     */
    private static HttpURLConnection openPlainConnection(URL myURL) throws IOException {
        LogUtil.logDebug("WebAPI", tag,
                "createPlainConnection", "");
        HttpURLConnection connection = null;
        connection = (HttpURLConnection) myURL.openConnection();
        connection.setRequestProperty("Content-Type", ContentType.DEFAULT_TEXT.getMimeType());
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // 3000 ms for both connect and read; a slow server surfaces as a SocketTimeoutException,
        // an IOException that the callers catch.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);

        return connection;
    }

    /**
     * Variant for reads: Content-Type is set only when mimeType is non-null, and output is enabled
     * only when asked, so getBitmap sends a plain GET.
     */
    private static HttpURLConnection openPlainConnectionWithType(URL myURL, String mimeType, boolean setOutput) throws IOException {
        LogUtil.logDebug("WebAPI", tag,
                "createPlainConnection", "");
        HttpURLConnection connection = null;
        connection = (HttpURLConnection) myURL.openConnection();

        if (mimeType != null)
            connection.setRequestProperty("Content-Type", mimeType);

        connection.setDoInput(true);
        connection.setDoOutput(setOutput);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);

        return connection;
    }

    private static final HostnameVerifier hostnameVerifier = (hostName, session) -> verifyHostname(hostName, session);

    /**
     * Builds a new socket factory for each connection. Its only trust manager is
     * ChainValidatingTrustManager over a key store loaded empty. Any setup failure becomes a
     * RuntimeException, which getBitmap and sendPost catch as a general exception.
     */
    private static SSLSocketFactory createSocketFactory() {
        SSLSocketFactory socketFactory = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null); // Initialize with nothing
            TrustManager[] trustManagers = { new ChainValidatingTrustManager(trustStore) };

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            socketFactory = sslContext.getSocketFactory();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return socketFactory;
    }

    /**
     * Post counterpart of openSecuredConnectionWithType, with the same TLS setup, a fixed text
     * Content-Type and output on. The cast throws for a non-https URL, so callers check the
     * protocol first.
     */
    private static HttpsURLConnection openSecuredConnection(URL myURL) throws IOException {
        LogUtil.logDebug("WebAPI", tag,
                "createSecuredConnection", "");
        HttpsURLConnection connection = null;
        connection = (HttpsURLConnection) myURL.openConnection();
        connection.setSSLSocketFactory(createSocketFactory());
        connection.setHostnameVerifier(hostnameVerifier);
        connection.setRequestProperty("Content-Type", ContentType.DEFAULT_TEXT.getMimeType());
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);

        return connection;
    }

    private static HttpsURLConnection openSecuredConnectionWithType(URL myURL, String mimeType, boolean setOutput) throws IOException {
        LogUtil.logDebug("WebAPI", tag,
                "createSecuredConnection", "");
        HttpsURLConnection connection = null;
        connection = (HttpsURLConnection) myURL.openConnection();
        // The socket factory and hostname verifier must be set before the connection is made;
        // getBitmap calls connect only after this returns.
        connection.setSSLSocketFactory(createSocketFactory());
        connection.setHostnameVerifier(hostnameVerifier);

        if (mimeType != null)
            connection.setRequestProperty("Content-Type", mimeType);

        connection.setDoInput(true);
        connection.setDoOutput(setOutput);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);

        return connection;
    }

    /**
     * Logs the status and message, then reads the whole body into the log: the input stream for
     * 200, the error stream for every other code.
     */
    private void handleResponse(HttpURLConnection connection) throws IOException {
        int statusCode = connection.getResponseCode();
        LogUtil.logDebug("WebAPI", tag,
                "handleResponse", "Status Code : " + statusCode);
        LogUtil.logDebug("WebAPI", tag,
                "handleResponse", "Response message : " + connection.getResponseMessage());
        if (statusCode == HttpURLConnection.HTTP_OK) {
            readResponse(connection.getInputStream());
        } else {
            readResponse(connection.getErrorStream());
        }
    }

    private void writeRequestBody(HttpURLConnection connection, String body) throws IOException {
        LogUtil.logDebug("WebAPI", tag,
                "writeStream", "");
        OutputStreamWriter writer = new OutputStreamWriter (connection.getOutputStream());
        writer.write (body);
        // Flush pushes the buffered characters into the request body before
        // WebAPIUtils.closeWriter closes the writer; the writer uses the platform default charset.
        writer.flush();
        WebAPIUtils.closeWriter(writer);
    }

    /**
     * Logs each line of the body decoded as UTF-8; the content is neither returned nor parsed.
     */
    private void readResponse(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        LogUtil.logDebug("WebAPI", tag,
                "readResponse", "Response : " + "\n");
        while ((line = bufferedReader.readLine()) != null) {
            LogUtil.logTodo("WebAPI", line);
        }
        WebAPIUtils.closeReader(bufferedReader);
    }

    /**
     * Accepts a host when the platform default verifier does. Otherwise it accepts only if the
     * Base64 of the leaf certificate's full DER encoding is in CertificateRegistry's whitelist.
     * Returns false when the peer chain is unavailable or cannot be encoded.
     */
    private static boolean verifyHostname(String serverHostName, SSLSession peerSSLSession) {
        HostnameVerifier defaultVerifier = null;
        try {
            LogUtil.logDebug("WebAPI", tag, "verify", "HostName Verify :" +serverHostName);
            defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            boolean isTrusted = defaultVerifier.verify(serverHostName,peerSSLSession);

            LogUtil.logDebug("WebAPI", tag, "verify", "HostName isTrusted:" +isTrusted);

            if (isTrusted) {
                return true;
            } else {
                // Fall back to the whitelist of accepted certificates (the whole certificate)
                X509Certificate certificates[] = peerSSLSession.getPeerCertificateChain();
                // Index 0 is the peer's own certificate; the rest of the chain is not consulted.
                X509Certificate certificate = certificates[0];

                String certName = Base64.getEncoder().encodeToString(certificate.getEncoded());

                LogUtil.logDebug("WebAPI", tag, "verify", "Certificate Signature :" + certName);
                return CertificateRegistry.getInstance().isWhitelisted(certName);
            }

        } catch (SSLPeerUnverifiedException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts a certificate-failure notification with fixed title and text. The channel is created
     * first because a notification can only be shown on a channel that exists.
     */
    private void showCertNotification() {

        ChannelManager channelManager = new ChannelManager(context);

        channelManager.createDefaultSoundChannel();
        channelManager.postNotification(703, new NotificationCompat.Builder(context, "slnk_webapi_default_sound_service_channel")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(context.getResources().getString(R.string.notification_title_cert))
                .setContentText(context.getResources().getString(R.string.notification_msg_cert))
                .setAutoCancel(true));
    }

    /**
     * Same channel and id 703 as showCertNotification, with the exception's message as its text.
     */
    private void showHostNotification(String Msg) {

        ChannelManager channelManager = new ChannelManager(context);

        channelManager.createDefaultSoundChannel();
        channelManager.postNotification(703, new NotificationCompat.Builder(context, "slnk_webapi_default_sound_service_channel")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(context.getResources().getString(R.string.notification_title_host_unverified))
                .setContentText(Msg)
                .setAutoCancel(true));
    }

    /**
     * Opens ReportSSLErrorActivity with the certificate details, the original body and the target
     * URI, only when CertificateRegistry has details to show. Being static, it reaches the context
     * through getInstance(); FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start
     * it.
     */
    private static void startSslErrorActivity(String rawMessage , String url) {
        String certificateDetails = CertificateRegistry.getInstance().getCertificateDetails();
        if (certificateDetails != null) {
            Intent intent = new Intent(getInstance().context, ReportSSLErrorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cisco.intent.action.SSL_EXTRA_STRING", certificateDetails);
            intent.putExtra("EXTRA_MESSAGE_RAW", rawMessage);
            intent.putExtra("EXTRA_MESSAGE_URL", url);
            getInstance().context.startActivity(intent);
        }
    }


}
