/*
 * Builds WebapiActivity over the twelve shortcut slots in the settings store, each a label key and
 * a URL key. The tests check the GridView adapter, the intent a tap starts, the empty text, icon
 * fetching and the options menu. noShortcuts empties all twelve slots before each test, because
 * the store persists between tests. The grid reacts to settings writes while it is shown. Icons go
 * through the BitmapCache singleton, which the icon test clears first.
 */
package com.welviro.slnkwebapi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.settings.About;
import com.welviro.slnkwebapi.settings.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.BitmapCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The grid of web shortcuts: the configured shortcuts, a tap opens one in the display app, the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class WebapiActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);

    @Before
    public void noShortcuts() {
        // Slots are numbered 1 to 12, so the loop bound is inclusive.
        for (int i = 1; i <= 12; i++) {
            settings.putString("web_app_shortcut_" + i, null);
            settings.putString("web_app_uri_" + i, null);
        }
    }

    /** Slots with both a label and a URL fill the grid; a tap starts WebAppDisplay with the URL. */
    @Test
    public void gridShowsShortcutsAndTapOpensOne() {
        // Slots 1 and 4 are complete, and slot 6 has a label but no URL; the grid therefore holds
        // 2 items, with slot 4 at adapter position 1.
        settings.putString("web_app_shortcut_1", "Intranet");
        settings.putString("web_app_uri_1", "http://127.0.0.1:1/intranet");
        settings.putString("web_app_shortcut_4", "Mail");
        settings.putString("web_app_uri_4", "http://127.0.0.1:1/mail");
        settings.putString("web_app_shortcut_6", "No URL");
        WebapiActivity activity = Robolectric.buildActivity(WebapiActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // getView with a null convertView builds a fresh cell for position 1.
        View mail = grid.getAdapter().getView(1, null, grid);
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.image_label)).getText().toString());

        // performItemClick runs the grid's item listener with that view, position 1 and id 0.
        grid.performItemClick(mail, 1, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The tap opens the WebAppDisplay activity of the display app and passes the URL in the
        // "message" extra.
        assertEquals(new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.WebAppDisplay"), started.getComponent());
        assertEquals("http://127.0.0.1:1/mail", started.getStringExtra("message"));
    }

    /** With no shortcut the empty text shows; a shortcut stored while the grid is up appears in it. */
    @Test
    public void gridFollowsTheStore() {
        WebapiActivity activity = Robolectric.buildActivity(WebapiActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_result).getVisibility());

        // The slot is written after setup, and idling lets the activity's settings listener
        // refresh the adapter.
        settings.putString("web_app_shortcut_12", "Wiki");
        settings.putString("web_app_uri_12", "http://127.0.0.1:1/wiki");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
        // With one shortcut the empty text is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_no_result).getVisibility());
    }

    /** Icons come from the site's /favicon.ico while on Wi-Fi; off Wi-Fi nothing is fetched. */
    @Test
    public void iconsAreFetchedOnlyOnWifi() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The icon body is a blank 32 by 32 PNG, enough for a bitmap to decode.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so any request the activity makes is recorded, not only
        // the favicon.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // The exact body length is sent, so the client reads to a known end.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            // Clearing the cache stops an icon cached by another test from suppressing the fetch.
            BitmapCache.getInstance().clear();
            settings.putString("web_app_shortcut_1", "Site");
            // The icon URL keeps the shortcut's scheme, host and port and replaces the path with
            // /favicon.ico.
            settings.putString("web_app_uri_1", site + "/app/index.html");
            WebapiActivity activity = Robolectric.buildActivity(WebapiActivity.class).setup().get();
            // The fetch happens right after setup, so the starting network state counts as Wi-Fi.
            assertEquals("GET /favicon.ico", requests.poll(10, TimeUnit.SECONDS));
            // The bitmap is stored after the response on a background thread, so the cache is
            // polled for up to 10 s.
            long end = System.currentTimeMillis() + 10000;
            while (BitmapCache.getInstance().get(site + "/favicon.ico") == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertNotNull(BitmapCache.getInstance().get(site + "/favicon.ico"));

            // A broadcast reporting a connected mobile network moves the activity off Wi-Fi.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                    ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
            shadowOf(Looper.getMainLooper()).idle();
            settings.putString("web_app_shortcut_2", "Other");
            settings.putString("web_app_uri_2", site + "/other");
            shadowOf(Looper.getMainLooper()).idle();
            // The new shortcut still enters the grid.
            assertEquals(2, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
            // No request arrives within 1 s.
            assertNull(requests.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    /** The menu opens the settings and the about page, both with the up arrow. */
    @Test
    public void menuOpensSettingsAndAbout() {
        WebapiActivity activity = Robolectric.buildActivity(WebapiActivity.class).setup().get();
        // clickMenuItem returns true once the activity has handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, SettingsActivity.class), settingsIntent.getComponent());
        // displayHome asks the opened screen to show the up arrow.
        assertTrue(settingsIntent.getBooleanExtra("displayHome", false));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        Intent aboutIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, About.class), aboutIntent.getComponent());
        assertTrue(aboutIntent.getBooleanExtra("displayHome", false));
    }
}
