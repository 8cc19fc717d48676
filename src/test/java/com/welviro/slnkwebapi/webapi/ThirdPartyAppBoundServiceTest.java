/*
 * A client binds to the service, wraps the returned binder in a Messenger and sends two messages
 * that carry the same package-name bundle. Exactly one update broadcast must result, and it must
 * be addressed to that package. The web API setting is switched on before the service is created.
 * The main looper is run until idle so the handler sees both messages before the broadcasts are
 * read.
 */
package com.welviro.slnkwebapi.webapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.welviro.preferenceui.SettingsProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bound app's wake-up message becomes the update broadcast to the package it names. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAppBoundServiceTest {

    @Test
    public void wakeUpWithoutPayloadIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsProvider.getInstance(app).putBoolean("web_api_enable_disable", true);
        ThirdPartyAppBoundService service = Robolectric.buildService(ThirdPartyAppBoundService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        Bundle data = new Bundle();
        data.putString("package_name", "com.example.app");

        // The first message carries the bundle through setData with what 0. The second carries it
        // only as obj, so the two messages differ only in where the bundle sits.
        Message inData = Message.obtain();
        inData.setData(data);
        messenger.send(inData);
        messenger.send(Message.obtain(null, 0, data));
        shadowOf(Looper.getMainLooper()).idle();

        // Filtering on the action stops any other broadcast the app sent from counting toward the
        // expected one.
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.cisco.intent.action.WEB_API_UPDATE".equals(i.getAction())).toList();
        assertEquals(1, sent.size());
        assertEquals("com.example.app", sent.get(0).getPackage());
    }
}
