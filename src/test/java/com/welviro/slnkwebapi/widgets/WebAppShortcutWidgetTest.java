/*
 * The shortcut widget is tested end to end: setup fills slots 2 and 9 of the twelve shortcut slots
 * and removes the network, then the tests check the provider's layout, the factory's list and the
 * broadcast a tapped cell sends. The expected count, order and label in the factory test follow
 * from those two setup slots.
 */
package com.welviro.slnkwebapi.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SettingsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home-screen widget: its grid of shortcuts and a tap on one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppShortcutWidgetTest {

    /**
     * These strings must equal the action and extra name the widget reads, character for
     * character; the extra name does not share the action's prefix.
     */
    private static final String LAUNCH_ACTION = "com.cisco.webapi.widgets.WebAppShortcutWidget.LAUNCH_ACTION";
    private static final String URI_EXTRA = "com.cisco.webapi.WebAppShortcutWidget.URI";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);

    @Before
    public void twoShortcutsNoNetwork() {
        // The settings store outlives a test, so all twelve slots are emptied before two are
        // filled, which leaves gaps on both sides of each one.
        for (int i = 1; i <= 12; i++) {
            settings.putString("web_app_shortcut_" + i, null);
            settings.putString("web_app_uri_" + i, null);
        }
        settings.putString("web_app_shortcut_2", "Intranet");
        settings.putString("web_app_uri_2", "http://127.0.0.1/intranet");
        settings.putString("web_app_shortcut_9", "Mail");
        settings.putString("web_app_uri_9", "http://127.0.0.1/mail");
        // No network: the cells take the placeholder icon instead of fetching favicons.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The provider's update lays out each widget: the grid, with the status text as its empty view. */
    @Test
    public void updateFillsTheWidget() {
        // createWidget runs the provider's update for a new id with this layout; the grid is then
        // looked up in the view the shadow holds for that id.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WebAppShortcutWidget.class,
                R.layout.web_app_shortcut_widget);
        GridView grid = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
                .findViewById(R.id.web_app_shortcut_widgetGridView);
        assertEquals(R.id.web_app_shortcut_no_shortcuts, grid.getEmptyView().getId());
    }

    /** The service's factory lists the configured shortcuts; each cell carries its URL for the click. */
    @Test
    public void factoryListsTheShortcuts() {
        WebAppShortcutWidgetService service = Robolectric.buildService(WebAppShortcutWidgetService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // onDataSetChanged loads the list before getCount. A count of 2 shows that empty slots are
        // skipped, and position 1 being slot 9, Mail, shows that positions follow slot order
        // without gaps.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        RemoteViews cell = factory.getViewAt(1);
        // Applying the RemoteViews inflates real views under a throwaway parent, so the label text
        // can be read.
        TextView label = cell.apply(app, new FrameLayout(app)).findViewById(R.id.web_app_shortcut_widgetElementText);
        assertEquals("Mail", label.getText().toString());
    }

    /** A tap arrives as LAUNCH_ACTION with the cell's URI and opens it in the display app. */
    @Test
    public void launchActionOpensTheShortcut() {
        app.sendBroadcast(new Intent(app, WebAppShortcutWidget.class).setAction(LAUNCH_ACTION)
                .putExtra(URI_EXTRA, "http://127.0.0.1/mail"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.WebAppDisplay"), started.getComponent());
        assertEquals("http://127.0.0.1/mail", started.getStringExtra("message"));

        // getNextStartedActivity already consumed the first start, so null here means that a tap
        // without the URI extra started nothing new.
        app.sendBroadcast(new Intent(app, WebAppShortcutWidget.class).setAction(LAUNCH_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
