package com.welviro.slnkcontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.welviro.preferenceui.SettingsProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A config collection request writes the app's settings, less its hidden keys, for upload.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectConfigsBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);
    private final String publicKey = settings.getString("rsa_public_key_web_password");

    /** The store outlives a test: give the web login its key back. */
    @After
    public void restoreKey() {
        settings.putString("rsa_public_key_web_password", publicKey);
    }

    @Test
    public void settingsAreCollectedWithoutHiddenKeys() throws Exception {
        settings.putString("web_api_format_type", "XML");
        settings.putString("rsa_public_key_web_password", "a public key");

        app.sendBroadcast(new Intent("cisco.intent.action.COLLECT_CONFIGS"));
        shadowOf(Looper.getMainLooper()).idle();

        File collected = new File(Environment.getExternalStorageDirectory(),
                "LoggerAppDebugData/configs/ToBeUploaded/com.cisco.webapi.json");
        JSONObject configs = null;
        for (long end = System.currentTimeMillis() + 10000; configs == null && System.currentTimeMillis() < end; ) {
            try {
                configs = new JSONObject(new String(Files.readAllBytes(collected.toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException | JSONException notYetWritten) {
                Thread.sleep(50);
            }
        }
        assertEquals("XML", configs.getString("web_api_format_type"));
        assertFalse(configs.has("rsa_public_key_web_password"));
    }
}
