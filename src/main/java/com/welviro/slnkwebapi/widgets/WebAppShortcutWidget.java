/*
 * Home-screen widget provider that shows a grid of web shortcuts and opens one when it is tapped.
 * onUpdate builds each widget instance's views through updateSingleWidget, and so does the update
 * broadcast when it asks for recreation. That wiring makes WebAppShortcutWidgetService the grid's
 * adapter and a launch broadcast the click template. A tapped item sends that launch broadcast
 * back to this provider with the shortcut URI in its extras, and onReceive hands the URI to
 * launchShortcut, which starts an activity in another package. The update broadcast is dropped
 * while the device is locked.
 */
package com.welviro.slnkwebapi.widgets;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.cisco.webapi.R;

import java.lang.invoke.MethodHandles;

import app.telephony.LogUtil;

public class WebAppShortcutWidget extends AppWidgetProvider {
    /**
     * lookupClass returns the declaring class, so the tag is this provider's simple class name.
     */
    public final static String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    private void launchShortcut(Context context, String uri){
        LogUtil.logDebug("WebAPI", logTag, "launchWebShortcut", "");
        // open the web app display activity with the shortcut URI
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.cisco.appurl",
                "com.welviro.slnkappurl.WebAppDisplay");
        intent.setComponent(componentName);
        intent.putExtra("message", uri);
        // A context that is not an activity, as here, can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * With recreateWidget true, every instance gets fresh views and adapter bindings before the
     * data-changed notice. With false, only the notice is sent, which makes each instance's
     * factory rerun onDataSetChanged. Synchronized on this provider instance.
     */
    private synchronized void refreshWidgets(Context context, boolean recreateWidget) {
        LogUtil.logDebug("WebAPI", logTag, "notifyWidget", "recreateWidget: " + recreateWidget);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        // Widget instances are looked up by the provider class, this class.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, WebAppShortcutWidget.class));
        if (recreateWidget) {
            // The early return applies only when recreating; without recreation the notice below
            // is still sent, even for an empty ID array.
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                return;
            }
            LogUtil.logDebug("WebAPI", logTag, "notifyWidget", "appWidgetIds.length : " + appWidgetIds.length);
            for(int i :appWidgetIds){
                LogUtil.logDebug("WebAPI", logTag, "notifyWidget", "ID : " + i);
                updateSingleWidget(context, i, appWidgetManager);
            }
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,  R.id.web_app_shortcut_widgetGridView);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void updateSingleWidget( Context context, int appWidgetId, AppWidgetManager appWidgetManager){
        LogUtil.logDebug("WebAPI", logTag, "singleWidgetUpdate", "");

        // create Intent for the widget adapter
        final Intent serviceIntent = new Intent(context, WebAppShortcutWidgetService.class);

        // add the app widget ID to the intent extras
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching ignores extras, so the intent is written as a URI and set as its data.
        // This makes each widget ID's adapter intent distinct; otherwise instances could share one
        // factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Create intent for the preview widget click
        final Intent launchIntent = new Intent(context, WebAppShortcutWidget.class);
        launchIntent.setAction("com.cisco.webapi.widgets.WebAppShortcutWidget.LAUNCH_ACTION");
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent launchWebAppShortcutPendingIntent = null;
        // Above R (API 31 and later) a PendingIntent must state its mutability; it is mutable so
        // each item's fill-in intent can add its URI extra. Every instance uses request code 0 and
        // the same action, and intents that differ only in extras match. So FLAG_UPDATE_CURRENT
        // leaves one shared PendingIntent carrying the last widget ID written.
        if (Build.VERSION.SDK_INT> Build.VERSION_CODES.R){
            launchWebAppShortcutPendingIntent = PendingIntent.getBroadcast(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            launchWebAppShortcutPendingIntent = PendingIntent.getBroadcast(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.web_app_shortcut_widget);
        // This text view replaces the grid while the adapter reports zero items; the service
        // rewrites its text on each data change.
        widgetViews.setEmptyView(R.id.web_app_shortcut_widgetGridView, R.id.web_app_shortcut_no_shortcuts);
        widgetViews.setRemoteAdapter(R.id.web_app_shortcut_widgetGridView, serviceIntent);
        widgetViews.setPendingIntentTemplate(R.id.web_app_shortcut_widgetGridView, launchWebAppShortcutPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogUtil.logDebug("WebAPI", logTag, "onDisabled", null);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtil.logDebug("WebAPI", logTag, "onEnabled", null);
    }

    /**
     * Handles the launch broadcast of a shortcut and the update broadcast that refreshes the list of shortcuts.
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts, such as the update that
        // reaches onUpdate, before the custom actions are checked.
        super.onReceive(context, intent);
        LogUtil.logDebug("WebAPI", logTag, "onReceive", intent.getAction());
        try {
            if ("com.cisco.webapi.widgets.WebAppShortcutWidget.LAUNCH_ACTION"
                    .equals(intent.getAction())) {
                LogUtil.logDebug("WebAPI", logTag, "onReceive",
                        "com.cisco.webapi.widgets.WebAppShortcutWidget.LAUNCH_ACTION");
                // The template intent never sets this extra; it comes from the tapped item's
                // fill-in intent, and a missing URI does nothing.
                String uri = intent.getStringExtra("com.cisco.webapi.WebAppShortcutWidget.URI");
                if (uri != null) {
                    launchShortcut(context, uri);
                }
            }else if (intent.getAction().equals("com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION")) {
                LogUtil.logDebug("WebAPI", logTag, "onReceive", "com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // While locked, the update is dropped rather than deferred, so the widget keeps
                // its old data until the next update broadcast.
                if (keyguardManager.isDeviceLocked()) {
                    LogUtil.logInfo("WebAPI", logTag, "onReceive", "Phone is locked , don't call update ");
                } else {
                    // Defaults to false, which only refreshes the data of existing instances.
                    boolean recreateWidgets = intent.getBooleanExtra("recreateWidget", false);
                    refreshWidgets(context, recreateWidgets);
                    LogUtil.logInfo("WebAPI", logTag, "onReceive", " Phone is un-locked ");
                }
            }
        } catch (Exception exception) {
            // An exception from either branch ends here and is only logged, so the broadcast
            // completes without throwing.
            LogUtil.logWarning("WebAPI", logTag, "onReceive", "Trying to launch shortcut in directboot lock mode.. Skipping");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        LogUtil.logDebug("WebAPI", logTag, "onUpdate", "appWidgetIds.length : " + appWidgetIds.length);
        // Each instance named by the system gets its views rebuilt in full, including the adapter
        // binding and click template.
        for(int i :appWidgetIds){
            LogUtil.logDebug("WebAPI", logTag, "onUpdate", "ID : " + i);
            updateSingleWidget(context, i, appWidgetManager);
        }
    }
}
