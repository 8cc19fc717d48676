/*
 * Encrypts a web password received by broadcast using the RSA public key stored in WebApiSettings,
 * saves the result there, and enables forced authentication for web access. onReceive ignores null
 * intents, intents without an action, and any actionValue other than 2. encryptWebPassword retries
 * itself after a crypto exception while failureCount allows it.
 */
package com.welviro.slnkwebapi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.security.LoginScripts;
import app.telephony.LogUtil;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Receiver to get password request. After receive the request, encrypt the password with WebAPI
 * public key, then save the encrypted password for user authentication.
 *
 */
public class CryptographyRequestReceiver extends BroadcastReceiver {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Not reset anywhere in this class. Under the <= 1 check an instance makes at most two
     * attempts: 0 fails to 1, the retry fails to 2, and the third call does nothing.
     */
    private int failureCount;

    private void encryptWebPassword(Intent intent) {
        // A missing or empty password logs an error and leaves the stored settings untouched.
        if (TextUtils.isEmpty(intent.getStringExtra("web_password"))) {
            LogUtil.logError("WebAPI", logTag, "encryptWebPassword", "Web password is empty, fail to encrypt the web password");
            return;
        }
        if (failureCount <= 1) {
            try {
                LoginScripts.initialize();
                String rsaPublicKey = WebApiSettings.getInstance().getRsaPublicKeyWebPassword();
                // An empty stored key skips encryption without a log, leaving the saved password
                // and forced-auth flag unchanged.
                if (!TextUtils.isEmpty(rsaPublicKey)) {
                    LogUtil.logDebug("WebAPI", logTag, "encryptWebPassword", "Starting encryption...");
                    // The key text is Base64-decoded and then turned into a PublicKey; bad key
                    // bytes surface as InvalidKeySpecException, which is one of the caught
                    // failures.
                    PublicKey publicKey = LoginScripts.toPublicKey(LoginScripts.decodeBase64(rsaPublicKey));
                    String encryptedWebPassword = LoginScripts.encrypt(intent.getStringExtra("web_password"), publicKey);
                    // The new password is saved before forced authentication is turned on, so
                    // within this method the flag is only set together with a fresh password.
                    WebApiSettings.getInstance().setWebPassword(encryptedWebPassword);
                    WebApiSettings.getInstance().setForcedAuthenticateWebAccess(true);
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException exception) {
                // Only these checked crypto exceptions count as failures and trigger a retry;
                // runtime exceptions leave onReceive uncaught.
                LogUtil.logError("WebAPI", logTag, "encryptWebPassword", "Error while encrypting web password - " + exception.getLocalizedMessage());
                failureCount++;
                encryptWebPassword(intent);
            }
        }
    }

    // ------------------------- Overridden Methods ------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            LogUtil.logError("WebAPI", logTag, "onReceive", "intent is null");
            return;
        }
        if (intent.getAction() == null) {
            LogUtil.logError("WebAPI", logTag, "onReceive", "action is null");
            return;
        }
        // A missing extra reads as -1 and matches no action.
        int actionValue = intent.getIntExtra("actionValue", -1);
        // 2 requests encryption of the web password
        if (actionValue == 2) {
            encryptWebPassword(intent);
        }
    }

}
