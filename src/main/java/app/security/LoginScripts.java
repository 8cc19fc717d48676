package app.security;

import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import app.body.BodyReader;
import app.telephony.LogUtil;
import webapi.WebApiSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Key material of the web login and the HTTPS listener.
 * <p>
 * The web password travels RSA-encrypted: the phone's password is encrypted with the public key
 * (CryptographyRequestReceiver) and stored, the browser encrypts the typed password with the same
 * key (login.js, which gets the key from {@link #getLoginScript()}), and the login handler
 * decrypts both with the private key kept in {@link SecurePreferences}. Cipher texts are Base64
 * text of RSA-OAEP blocks (SHA-1, MGF1 with SHA-1: what the browser's WebCrypto "RSA-OAEP" with
 * SHA-1 makes).
 * <p>
 * The TLS certificate and key files are PEM text (an X.509 certificate and an unencrypted PKCS#8
 * RSA key); DER bytes are accepted too.
 */
public final class LoginScripts {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final String RSA = "RSA";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final int RSA_KEY_SIZE = 2048;

    private LoginScripts() {
    }

    /**
     * Creates the web password key pair unless a public key is stored already: the PKCS#8 private
     * key goes Base64-encoded into the secure preferences, then the X.509 public key into
     * WebApiSettings. Failures are logged, and the next call tries again.
     */
    public static synchronized void initialize() {
        WebApiSettings settings = WebApiSettings.getInstance();
        if (!TextUtils.isEmpty(settings.getRsaPublicKeyWebPassword())) {
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
            generator.initialize(RSA_KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            String privateKeyName = WebAPI.getInstance().getString(R.string.rsa_private_key_web_password);
            if (!SecurePreferences.getInstance().edit()
                    .putString(privateKeyName, Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()))
                    .commit()) {
                LogUtil.logError("WebAPI", logTag, "initialize", "Private key for web password not saved");
                return;
            }
            settings.setRsaPublicKeyWebPassword(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            LogUtil.logInfo("WebAPI", logTag, "initialize", "Key pair for web password created");
        } catch (GeneralSecurityException | IOException | SecurityException | IllegalStateException e) {
            LogUtil.logError("WebAPI", logTag, "initialize", "Key pair for web password not created - " + e.getLocalizedMessage());
        }
    }

    /**
     * Script served in front of js/login.js: the public key to encrypt the password with, and the
     * request header to send the result in.
     */
    public static String getLoginScript() {
        String publicKey = WebApiSettings.getInstance().getRsaPublicKeyWebPassword();
        return "var rsaPublicKey = \"" + (publicKey != null ? publicKey : "") + "\";\n"
                + "var passwordHeader = \"" + BodyReader.PASSWORD_HEADER + "\";\n";
    }

    /**
     * A new random AES-256 key, or null when none can be generated.
     */
    public static SecretKey getSecretKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            return generator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.logError("WebAPI", logTag, "getSecretKey", "Exception: " + e.getLocalizedMessage());
            return null;
        }
    }

    public static X509Certificate parseCertificate(byte[] certificate) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate));
    }

    public static RSAPrivateKey parsePrivateKey(byte[] privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String text = new String(privateKey, StandardCharsets.US_ASCII);
        byte[] encoded = privateKey;
        if (text.contains("-----BEGIN")) {
            // PEM: the Base64 body between the BEGIN and END lines
            String body = text.replaceAll("-----[^-]+-----", "");
            try {
                encoded = Base64.getMimeDecoder().decode(body);
            } catch (IllegalArgumentException e) {
                throw new InvalidKeySpecException("Private key is not valid PEM", e);
            }
        }
        return (RSAPrivateKey) KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public static byte[] decodeBase64(String text) {
        return Base64.getDecoder().decode(text);
    }

    public static PublicKey toPublicKey(byte[] encodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    /**
     * Encrypts the text (UTF-8) with the public key and returns the Base64 cipher text.
     */
    public static String encrypt(String plainText, PublicKey publicKey) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts Base64 cipher text made by {@link #encrypt(String, PublicKey)} or login.js. Text
     * that is missing or not Base64 is an IllegalBlockSizeException.
     */
    public static String decrypt(String cipherText, RSAPrivateKey privateKey) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (cipherText == null) {
            throw new IllegalBlockSizeException("No cipher text");
        }
        byte[] sealed;
        try {
            sealed = Base64.getDecoder().decode(cipherText);
        } catch (IllegalArgumentException e) {
            throw new IllegalBlockSizeException("Cipher text is not Base64");
        }
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
    }

    /**
     * Removes the entry from the AndroidKeyStore.
     */
    public static void deleteKey(String alias) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(alias);
    }
}
