/*
 * Sends the CRYPTOGRAPHY_REQUEST broadcast to the app's receiver and checks what lands in the
 * shared SettingsProvider. With actionValue 2 and a non-empty password, webPassword holds the
 * password encrypted with the public key stored under rsa_public_key_web_password, and
 * forced_authenticate_web_access becomes true. Each test generates a fresh RSA key pair and stores
 * its public half Base64-encoded. The test keeps the private half and decrypts with it through
 * LoginScripts.
 */
package com.welviro.slnkwebapi.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.security.LoginScripts;

import com.welviro.preferenceui.SettingsProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A web password handed over by broadcast is stored encrypted with the app's RSA public key.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptographyRequestReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);
    private KeyPair keys;

    @Before
    public void setKey() throws Exception {
        // Resets both outputs first, so each assertion sees only the writes made by this test.
        settings.putString("webPassword", null);
        settings.putBoolean("forced_authenticate_web_access", false);
        // A new pair per test, so a password stored by another run cannot decrypt with this key.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // getEncoded gives the key's standard encoded form, and Base64 makes it a storable string.
        settings.putString("rsa_public_key_web_password",
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    /** The store outlives a test: leave no key or password behind. */
    @After
    public void clearKey() {
        settings.putString("rsa_public_key_web_password", null);
        settings.putString("webPassword", null);
        settings.putBoolean("forced_authenticate_web_access", false);
    }

    /**
     * sendBroadcast only queues delivery; idling runs the receiver before the asserts.
     */
    private void request(int actionValue, String password) {
        app.sendBroadcast(new Intent("cisco.intent.action.CRYPTOGRAPHY_REQUEST")
                .putExtra("actionValue", actionValue).putExtra("web_password", password));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webPasswordIsStoredEncrypted() throws Exception {
        request(2, "s3cret");

        String stored = settings.getString("webPassword");
        // Only the matching private key recovers the text, which shows the stored value was
        // encrypted with the stored public key.
        assertEquals("s3cret", LoginScripts.decrypt(stored, (RSAPrivateKey) keys.getPrivate()));
        assertTrue(settings.getBoolean("forced_authenticate_web_access"));
    }

    /** Other requests, an empty password and a stored key that is no RSA key store nothing. */
    @Test
    public void requestsThatCannotBeServedStoreNothing() {
        // Action 9 is not the store request, so nothing should be written.
        request(9, "s3cret");
        // An empty password is refused even with a valid key.
        request(2, "");
        // Three bytes are no encoded RSA key, so the encryption cannot be done and nothing is
        // stored.
        settings.putString("rsa_public_key_web_password", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
        request(2, "s3cret");

        assertNull(settings.getString("webPassword"));
        assertFalse(settings.getBoolean("forced_authenticate_web_access"));
    }
}
