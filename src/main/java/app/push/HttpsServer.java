/*
 * Runs a TLS server loop on port 5124 that accepts connections and passes each accepted socket,
 * together with the current HttpService, to a new HttpSession. run() creates the server socket
 * lazily through initSsl. initSsl reads a certificate and an RSA private key from the paths
 * CertificateReceiver reports and builds an in-memory PKCS12 keystore. The keystore password is
 * kept in secure preferences or derived from the LoginScripts secret key. stop() clears the
 * running flag and closes the socket, which unblocks accept so the loop can exit. run() closes the
 * socket again after the loop.
 */
package app.push;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.telephony.LogUtil;
import webapi.WebApiSettings;
import system.CertificateReceiver;
import app.security.LoginScripts;
import app.security.SecurePreferences;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.hc.core5.http.impl.io.HttpService;

public class HttpsServer implements Runnable {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String serviceName = "WebAPI";
    /**
     * Length of the queue for pending connections, passed to the server socket factory in
     * createServerSocket.
     */
    private final int backlog = 100;
    /**
     * Written by stop(), possibly from another thread, and read by the run() loop; volatile makes
     * the change visible without locking.
     */
    private volatile boolean running = true;
    private SSLServerSocket sslServerSocket = null;
    /**
     * Holds only the most recently accepted socket and is overwritten on each accept.
     */
    private Socket clientSocket;
    private HttpService httpService;

    public HttpsServer(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Builds a String from the secret key's raw encoded bytes using the platform default charset.
     * If LoginScripts has no key, it logs the failure and returns the initial empty value, which
     * then becomes the keystore password.
     */
    private String generateEncodedKey(){
        String encodedKey ="";
        SecretKey sKey = LoginScripts.getSecretKey();
        if (sKey != null) {
            encodedKey = new String(sKey.getEncoded());
            LogUtil.logDebug(serviceName, TAG,"generateEncodedKey", "Key generated");
        } else {
            LogUtil.logDebug(serviceName, TAG,"generateEncodedKey", "Key generation failed");
        }
        return encodedKey;
    }

    /**
     * Builds a new SSLContext from the certificate and key files on every call, then binds to the
     * address's port and IP with the configured backlog.
     */
    private ServerSocket createServerSocket(InetSocketAddress inetSocketAddress) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException{
        SSLContext context;
        context= createSslContext(CertificateReceiver.getCertificatePath(), CertificateReceiver.getKeyPath());
        return context.getServerSocketFactory().createServerSocket(inetSocketAddress.getPort(), this.backlog, inetSocketAddress.getAddress());
    }
    private SSLContext createSslContext(String certificatePath, String keyPath) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException
    {
        // The protocols actually offered are set later on the socket in initSsl.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.3");

        byte[] certBytes = Files.readAllBytes(Paths.get(certificatePath));
        byte[] keyBytes = Files.readAllBytes(Paths.get(keyPath));


        // Parsing exceptions propagate unchanged through createServerSocket to the catch in
        // initSsl.
        X509Certificate cert = LoginScripts.parseCertificate(certBytes);
        RSAPrivateKey key = LoginScripts.parsePrivateKey(keyBytes);

        //loading the keystore
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A keystore must be loaded before entries can be set; passing null creates an empty one
        // in memory.
        keyStore.load(null);
        keyStore.setCertificateEntry("Cisco-cert", cert);

        // Getting saved password
        SharedPreferences prefs = SecurePreferences.getPreferences();
        char[] keyPwd;
        // Without secure preferences the password is derived fresh on each call and never stored.
        if (prefs == null) {
            String encodedKey = generateEncodedKey();
            keyPwd = encodedKey.toCharArray();

        }
        else {
            String savedPwd = prefs.getString("Cisco-key-pwd", null);
            // isEmpty covers both null and "". On the first run a password is generated and saved;
            // later runs reuse it, so the password stays the same across restarts while the
            // preference exists. apply() writes asynchronously.
            if (TextUtils.isEmpty(savedPwd)) {
                // Generage password
                String encodedKey = generateEncodedKey();
                // Save password
                prefs.edit().putString("Cisco-key-pwd", encodedKey).apply();
                keyPwd = encodedKey.toCharArray();
                LogUtil.logDebug(serviceName, TAG, "getSslContext", "Saving key to secure preference");
            }
            else {
                LogUtil.logDebug(serviceName, TAG, "getSslContext", "Initializing with saved key");
                keyPwd = savedPwd.toCharArray();
            }
        }
        // The same password protects the key entry here and unlocks it in kmf.init below; if the
        // two differed, init would throw UnrecoverableKeyException.
        keyStore.setKeyEntry("Cisco-key", key, keyPwd, new Certificate[]{cert});

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        kmf.init(keyStore, keyPwd);
        // Only key managers are supplied, so the server presents this certificate and key. Null
        // trust managers select the default trust source.
        sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
        return sslContext;
    }

    /**
     * Does nothing when no certificate path is set. When the file is missing or socket creation
     * throws, sslServerSocket stays null, and run() then stops the thread.
     */
    private void initSsl() {

        // Applied to the socket after creation; these override the default protocol set of the
        // context.
        String[] protocols = new String[]{"TLSv1.2","TLSv1.3"};
        LogUtil.logInfo(serviceName, TAG, "initSSL", "SSL initialization starting");
        //Opening SSL server socket
        if (CertificateReceiver.getCertificatePath() != null) {
            File file = new File(CertificateReceiver.getCertificatePath());
            try {
                if(file.exists()) {
                    // An InetSocketAddress built from only a port binds the wildcard address, so
                    // all interfaces accept on 5124.
                    sslServerSocket = (SSLServerSocket) createServerSocket(new InetSocketAddress(5124));
                    sslServerSocket.setReuseAddress(true);
                    // With a one-second timeout, accept throws SocketTimeoutException each second,
                    // and the loop rechecks running even when no client connects.
                    sslServerSocket.setSoTimeout(1000);
                    if (sslServerSocket == null) {
                        LogUtil.logInfo(serviceName, TAG, "initSSL", "ServerSocketFactory is null");
                    }
                    sslServerSocket.setEnabledProtocols(protocols);
                    LogUtil.logInfo(serviceName, TAG, "initSSL", " server started on " + WebApiSettings.getInstance().getWifiIpAddress());
                }
                else {
                    LogUtil.logError(serviceName, TAG, "initSSL", "Certification file does not exists");
                }
            } catch (Exception e) {
                LogUtil.logError(serviceName, TAG, "initSSL", "Exception: " + e.toString());
            } finally {
                LogUtil.logInfo(serviceName, TAG, "initSSL", "SSL initailization finished");
            }
        }
    }
    /**
     * Closing the socket makes a blocked accept in run() throw. The run() catch logs that
     * exception, and the loop then sees running as false and exits.
     */
    public void stop() {
        running = false;
        try {
            if(sslServerSocket != null)
                sslServerSocket.close();
        }catch (SocketException se){
            //IGNORING
        } catch (IOException e) {
            LogUtil.logError(serviceName, TAG, "mystop", "Exception: " + e.toString());
        } finally {
            LogUtil.logInfo(serviceName, TAG, "mystop", "HTTPS connection thread terminated");
        }
    }

    /**
     * A null argument is logged and ignored, so the previous service stays in place. The change
     * only affects sessions created after it.
     */
    public void setHttpService(HttpService httpService){
        if (httpService == null){
            LogUtil.logError(serviceName, TAG, "setHttpService", "Service is null");
            return;
        }
        this.httpService =httpService;
    }

    @Override
    public void run() {
        LogUtil.logInfo(serviceName, TAG, "run", "HTTPS connection thread running");
        while (running) {
            // Retries creation on each pass while no socket exists. In practice there is only one
            // attempt, because a null result leads to stop() below.
            if (sslServerSocket == null) {
                initSsl();
            }
            // The expected SocketTimeoutException from the one-second timeout is ignored. Any
            // other exception is logged and the loop continues while running is true.
            try {
                if (sslServerSocket != null) {
                    clientSocket = sslServerSocket.accept();
                    LogUtil.logInfo(serviceName, TAG, "run", "Accepted connection from " + clientSocket.getInetAddress().getHostAddress());
                    // The session object is not kept here; the socket and service are handed over
                    // at construction.
                    new HttpSession(clientSocket, httpService);
                } else {
                    // A missing socket ends the loop after this pass instead of retrying, so a
                    // missing certificate stops the server thread.
                    stop();
                    LogUtil.logInfo(serviceName, TAG, "run", "mSSLServerSocket is NULL");
                }
            } catch (SocketTimeoutException e) {
                //Nothing
            } catch (Exception e) {
                LogUtil.logError(serviceName, TAG, "run", "Exception: " + e.toString());
            }
        }
        // Covers an exit of the loop without stop() having closed the socket.
        try {
            if(sslServerSocket != null)
                sslServerSocket.close();
        } catch (IOException e) {
            LogUtil.logError(serviceName, TAG, "run", "Exception: " + e.toString());
        } finally {
            LogUtil.logInfo(serviceName, TAG, "run", "HTTPS connection thread terminated");
        }
    }
}
