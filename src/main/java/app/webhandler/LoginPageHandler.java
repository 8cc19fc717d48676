/*
 * Serves the login page of the embedded HTTP server and checks a submitted password against the
 * stored web password. A GET returns the login page asset with security headers. A POST takes the
 * password from the parsed request headers and RSA-decrypts both it and the stored password with a
 * private key kept in secure preferences. On a match it issues a session cookie and redirects to
 * the device information page. Requests that already carry a session cookie, or any request when
 * no web password is set, are redirected there directly.
 */
package app.webhandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import app.body.BodyReader;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.keystore.KeystoreManager;
import app.security.LoginScripts;
import app.security.SecurePreferences;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import net.SessionCookie;
import webapi.WebApiSettings;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LoginPageHandler implements HttpRequestHandler {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    private final Context appContext;

    public LoginPageHandler(Context sharedAppContext) {
        appContext = sharedAppContext;

    }

    /**
     * Decodes PKCS#8 DER bytes into an RSA private key; bytes that are not a valid PKCS#8 RSA key
     * raise InvalidKeySpecException.
     */
    private RSAPrivateKey parsePrivateKey(byte[] encodedPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf;
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        kf = KeyFactory.getInstance("RSA");
        return (RSAPrivateKey) kf.generatePrivate(keySpec);
    }

    /**
     * Wraps recreateSecurePreference so that a failure during the reset is only logged and never
     * reaches the request handler.
     */
    private void resetSecurePreferences() {
        LogUtil.logDebug("WebAPI", logTag, "handleSecurePreferenceFailureCase", "");
        try {
            recreateSecurePreference();
        } catch (GeneralSecurityException | IOException e) {
            LogUtil.logError("WebAPI", logTag, "handleSecurePreferenceFailureCase", "Problem occurred while resetting secure preferences- " + e.getLocalizedMessage());
        }
    }

    /**
     * Answers with a 302 to the device information page; no body is written on this path.
     */
    private void redirectToHome(ClassicHttpResponse response) {
        LogUtil.logDebug("WebAPI", logTag, "handle", "moveToHome");
        response.setHeader("Location", "/Device_information");
        response.setCode(302);
    }

    /**
     * Deletes the secure preference file, then the keystore key under the current alias, then
     * clears the stored RSA public key for the web password, and finally tells the phone to
     * reload.
     */
    private void recreateSecurePreference() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        WebAPI app = WebAPI.getInstance();
        boolean deleted = app.getApplicationContext().deleteSharedPreferences("secure_preference");
        LogUtil.logInfo("WebAPI", logTag, "recreateSecurePreference", "Secure preference deleted - " + deleted);
        String alias = KeystoreManager.instance.getKeystoreAlias();
        LoginScripts.deleteKey(alias);
        LogUtil.logInfo("WebAPI", logTag, "recreateSecurePreference", "Secure preference key deleted");
        WebApiSettings.getInstance().setRsaPublicKeyWebPassword(null);
        WebApiUtils.notifyPhoneToReload();
    }

    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext requestContext) throws IOException {
        boolean isCookieDeclared = SessionCookie.getInstance().hasCookie(request);

        String serverPass = WebApiSettings.getInstance().getWebPassword();

        // Login is only processed when no session cookie is present and a web password is
        // configured; methods other than POST and GET leave the response untouched.
        if (!isCookieDeclared && !TextUtils.isEmpty(serverPass)) {
            String method = request.getMethod();
            LogUtil.logDebug("WebAPI", logTag, "handle", "Request method - " + method);
            if (method.equalsIgnoreCase("Post")) {
                String clientPass = null;
                // Each parsed header overwrites clientPass, so the value used is the last header's
                // value; with no headers it stays null and the login fails.
                for (Header header : BodyReader.parseHeaders(request.getHeaders())) {
                    clientPass = header.getValue();
                }
                try {
                    SharedPreferences sharedPreferences = SecurePreferences.getInstance();
                    // With no stored private key, both passwords are compared as read, without
                    // decryption.
                    String encodedPrivateKey = sharedPreferences.getString(appContext.getString(R.string.rsa_private_key_web_password), null);
                    if (encodedPrivateKey != null) {
                        byte[] keyBytes = LoginScripts.decodeBase64(encodedPrivateKey);
                        RSAPrivateKey privateKey = parsePrivateKey(keyBytes);
                        // The stored web password is itself kept encrypted, so both values are
                        // decrypted with the same key before comparison.
                        clientPass = LoginScripts.decrypt(clientPass, privateKey);
                        serverPass = LoginScripts.decrypt(serverPass, privateKey);
                        LogUtil.logInfo("WebAPI", logTag, "handle", "Decryption done");
                    }
                } catch (NoSuchAlgorithmException | NoSuchPaddingException
                        | InvalidKeyException | BadPaddingException
                        | IllegalBlockSizeException | InvalidKeySpecException e) {
                    // Decryption errors are only logged; clientPass and serverPass keep whatever
                    // values they had reached, and the comparison below still runs.
                    LogUtil.logError("WebAPI", logTag, "handle", "Error occurred while decrypting password - " + e.getLocalizedMessage());
                } catch (IOException e) {
                    // A failure reading secure preferences triggers a full reset of the preference
                    // file and its keystore key.
                    resetSecurePreferences();
                    LogUtil.logError("WebAPI", logTag, "handle", "IOException occurred while getting secure preference - " + e.getLocalizedMessage());
                } catch (Exception e) {
                    // Any other exception, such as a keystore error, also resets secure
                    // preferences.
                    resetSecurePreferences();
                    LogUtil.logError("WebAPI", logTag, "handle", "KeyStore error occurred while getting secure preference - " + e.getLocalizedMessage());
                }
                // The match is case-insensitive and needs a non-null client password.
                if (clientPass != null && clientPass.equalsIgnoreCase(serverPass)) {
                    LogUtil.logInfo("WebAPI", logTag, "handle", "Password matched");
                    // A fresh random UUID becomes the session id for the cookie.
                    final String sessionId = UUID.randomUUID().toString();
                    // session stays valid for three minutes
                    long expiry = System.currentTimeMillis() + 180000L;
                    SessionCookie.getInstance().writeSessionCookie(sessionId, response, expiry);
                    redirectToHome(response);
                } else {
                    // A failed login re-renders the login page with the error text and still
                    // answers 200.
                    String errorMessage = getUpdatedLoginPage("Incorrect password");
                    addSecurityHeaders(response);
                    WebAPIUtils.writeBody(response, errorMessage);
                    response.setCode(200);
                }
            } else if (method.equalsIgnoreCase("Get")) {
                addSecurityHeaders(response);
                // The GET response serves the login page asset unchanged, without an error label.
                WebApiUtils.getInstance().writeAssetResponse(response, "html/login.html", ContentType.TEXT_HTML);
            }
        } else {
            LogUtil.logInfo("WebAPI", logTag, "handle", "User already loggedIn or webPassword is empty");
            redirectToHome(response);
        }
    }

    /**
     * Uses addHeader, so each call appends these headers; the HSTS max-age of 16070400 seconds is
     * 186 days.
     */
    protected void addSecurityHeaders(ClassicHttpResponse response) {
        response.addHeader("Content-Security-Policy",
                "default-src 'self'; base-uri 'self'; object-src 'none'; script-src 'strict-dynamic' 'nonce-4AEemGb0xJptoIGFP3Nd' 'unsafe-inline' http: https:;");
        response.addHeader("Strict-Transport-Security", "max-age=16070400; includeSubDomains");
        response.addHeader("X-XSS-Protection", " 1; mode=block");
        response.addHeader("X-Content-Type-Options", "nosniff");
    }

    /**
     * Parses the login page asset with Jsoup and writes the message into the element with id
     * lblError when it exists. If the asset cannot be read or parsed, the result is an empty
     * string, so the failed-login response has an empty body.
     */
    public String getUpdatedLoginPage(String errorMessage) {
        Document document = null;
        try {
            document = Jsoup.parse(appContext.getAssets().open("html/login.html"), "UTF-8", "");
            Element error = document.getElementById("lblError");
            if (error != null) {
                error.text(errorMessage);
            }
        } catch (Exception e) {
            LogUtil.logError("WebAPI", logTag, "getUpdatedLoginPage", "Exception:" + e);
        }
        return document != null ? document.toString() : "";
    }
}
