/*
 * Backs the widget grid: the system binds this service with a widget's adapter intent, and
 * onGetViewFactory returns a factory that lists shortcuts and builds one view per item.
 * onDataSetChanged reloads the shortcut list from WebApiSettings and rewrites the empty-view text
 * of every instance. getViewAt builds each item with its title, an icon, accessibility
 * descriptions and a fill-in intent carrying the shortcut URI. Icons come from the network, first
 * the site's /favicon.ico and then a public favicon service, and fall back to a placeholder drawn
 * from placeholderIcon. That drawable is service state set by each factory's constructor, so a
 * factory must exist before any placeholder is drawn.
 */
package com.welviro.slnkwebapi.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.telephony.LogUtil;
import app.push.TitledImage;
import net.RedirectException;
import net.WebConnector;
import webapi.WebApiSettings;

public class WebAppShortcutWidgetService extends RemoteViewsService {
    private final static String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private int defaultIconSize = 12;
    /**
     * Set by the GridRemoteViewsFactory constructor with square bounds of getIconSize(); each new
     * factory replaces it, and drawPlaceholderBitmap needs it non-null.
     */
    private Drawable placeholderIcon = null;

    private Bitmap drawPlaceholderBitmap(){
        //Convert the drawable to bitmap
        Canvas bitmapCanvas = new Canvas();

        int iconSize = getIconSize();
        // Create a bitmap with the specified width and height
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        bitmapCanvas.setBitmap(bitmap);
        placeholderIcon.draw(bitmapCanvas);
        return bitmap;
    }

    private Bitmap fetchShortcutIcon(String shortcutUri){
        Bitmap bitmap = null;
        LogUtil.logDebug("WebAPI", logTag, "fetchWebAppShortcutIcon", "URI - " +shortcutUri );
        // An empty URI or an unavailable network skips the network entirely, so the placeholder is
        // used.
        if(!WebAPIUtils.isEmptyString(shortcutUri) && WebAPIUtils.isNetworkAvailable(getApplicationContext())){
            bitmap = loadFaviconBitmap(shortcutUri, 0);
        }
        // Catches every null result of loadFaviconBitmap, which returns null rather than throwing
        // for malformed URLs and unfollowed redirects.
        if (bitmap == null){
            LogUtil.logDebug("WebAPI", logTag, "fetchWebAppShortcutIcon", "Unable to fetch the image, setting default");
            bitmap = drawPlaceholderBitmap();
        }
        return bitmap;
    }

    /**
     * redirect counts redirects already followed: starting at 0, one redirect is followed and a
     * second yields null.
     */
    private Bitmap loadFaviconBitmap(String shortcutUri, int redirect){
        LogUtil.logDebug("WebAPI", logTag, "getBitmap", "");
        Bitmap iconBitmap = null;
        try {
            URL domainUrl = new URL(shortcutUri);
            URL favIconUrl =new URL(domainUrl.getProtocol(), domainUrl.getHost(), domainUrl.getPort(),"/favicon.ico");
            iconBitmap  = WebConnector.getInstance().getBitmap(favIconUrl, true);

            // still not found, try google icons
            if (iconBitmap  == null ) {
                domainUrl = new URL(shortcutUri);
                // The second lookup asks a public favicon service for a 64-pixel icon, keyed by
                // host name.
                favIconUrl =new URL("https://www.google.com/s2/favicons?sz=64&domain_url=".concat(domainUrl.getHost()));
                iconBitmap = WebConnector.getInstance().getBitmap(favIconUrl, false);
                // A result of exactly 16 by 16 pixels is treated as not found, which leads the
                // caller to the placeholder.
                if (iconBitmap != null && iconBitmap.getHeight() == 16 && iconBitmap.getWidth() == 16) {
                    iconBitmap = null;
                }
            }
            if(iconBitmap != null)
            {
                LogUtil.logDebug("WebAPI", logTag, "getBitmap", "Scaling the bitmap.");
                int iconSize = getIconSize();
                //resize the bitmap
                Bitmap srcIcon = iconBitmap;
                // Every icon is scaled to the same square size without filtering, whatever its
                // aspect ratio.
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);
                // The source is recycled only when the scaled bitmap differs from it, so a bitmap
                // returned unchanged is not recycled while in use.
                if (!iconBitmap.sameAs(srcIcon)){
                    LogUtil.logDebug("WebAPI", logTag, "getBitmap", "recycling bitmap.");
                    srcIcon.recycle();
                }
            }
        } catch (MalformedURLException e) {
            LogUtil.logError("WebAPI", logTag, "getBitmap", "MalformedURLException - " +e.getMessage() );
        } catch (RedirectException e) {
            LogUtil.logError("WebAPI", logTag, "getBitmap", "Redirect request to new url");
            // The redirect target replaces the shortcut URI, so the favicon comes from the
            // target's host. With redirect at 0 the retry runs with 1, and any further redirect is
            // not followed.
            if(redirect < 1 && !TextUtils.isEmpty(e.getLocation())){
                iconBitmap = loadFaviconBitmap(e.getLocation(), ++redirect);
            }
        }
        return iconBitmap;
    }

    /**
     * Maps the screen density bucket to an icon edge in pixels: DENSITY_XHIGH (320 dpi) gives 32,
     * while buckets not listed, such as DENSITY_XXHIGH (480 dpi), fall to the default 48.
     */
    private int getIconSize(){
        int density = getResources().getDisplayMetrics().densityDpi;
        int dimension = 48;
        LogUtil.logDebug("WebAPI", logTag, "getIconSize", "density=" + density);
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                dimension = 8;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dimension = 16;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dimension = 22;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dimension = 32;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dimension = 64;
                break;
            default:
                dimension = 48;
        }

        LogUtil.logDebug("WebAPI", logTag, "getIconSize", "dimension=" + dimension);
        return dimension;
    }
    /**
     * The text fills the empty view shown while the grid has no items: a loading message when
     * shortcuts exist, otherwise a no-shortcuts message.
     */
    private void updateStatusText(int size) {
        LogUtil.logDebug("WebAPI", logTag, "updateWidgetText", "numberOfShortcuts: " + size);
        if (size>0) {
            setWidgetText(WebAPI.getInstance(), getString(R.string.loading_icons));
        } else {
            setWidgetText(WebAPI.getInstance(), getString(R.string.no_shortcuts));
        }
    }

    private void setWidgetText(Context context, String text) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.web_app_shortcut_widget);
        // set the text
        rv.setTextViewText(R.id.web_app_shortcut_no_shortcuts, text);

        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Applies to every instance of the provider, not only the one whose factory called.
        int[] appWidgetIds = awm.getAppWidgetIds(
                new ComponentName(context, WebAppShortcutWidget.class));
        // Only the text is set here, so the adapter and click template stay in place.
        awm.partiallyUpdateAppWidget(appWidgetIds, rv);
        LogUtil.logDebug("WebAPI", logTag, "updateWidgetText", text + ": " + Arrays.toString(appWidgetIds));
    }


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        LogUtil.logDebug("WebAPI", logTag, "onGetViewFactory", null);
        // A new factory is made for each bind, with the intent carrying the widget ID that the
        // provider put there.
        return new WebAppShortcutWidgetService.GridRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    @Override
    public void onCreate() {
        LogUtil.logDebug("WebAPI", logTag, "onCreate", null);
    }

    @Override
    public void onDestroy() {
        LogUtil.logDebug("WebAPI", logTag, "onDestroy", null);
    }


    /**
     * Inner rather than static, so it reads and writes the service's placeholderIcon and calls its
     * icon helpers.
     */
    class GridRemoteViewsFactory implements RemoteViewsFactory {
        private final List<TitledImage> shortcuts = new ArrayList<>();
        private final Context context;

        // Track current app widget instance id
        public final int appWidgetId;

        public GridRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            // Falls back to INVALID_APPWIDGET_ID when the extra is absent; the ID is only logged.
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Sets the drawable on the enclosing service, replacing one set by any earlier
            // factory.
            placeholderIcon = ContextCompat.getDrawable(context, R.drawable.ic_appurl);
            int iconSize = getIconSize();
            placeholderIcon.setBounds(0, 0,iconSize, iconSize);
            LogUtil.logDebug("WebAPI", logTag, "GridRemoteViewsFactory", "APPWIDGEID :" +appWidgetId);
        }

        /**
         * The format resource gets the 1-based position, and the formatted text is looked up as a
         * string resource name; position 0, for example, gives the name for item 1. When the
         * lookup returns 0 (not found), the shortcut's title or subtitle is used instead.
         */
        private void setDescriptions(RemoteViews remoteView, TitledImage shortcut, int position) {
            Resources resources = getResources();
            // add content description for title field
            int nameId = resources.getIdentifier(
                    resources.getString(R.string.web_app_shortcut_title, position + 1), "string",
                    getPackageName());
            String titleDescription = shortcut.getTitle();
            if (nameId != 0) {
                titleDescription = getString(nameId);
            }
            remoteView.setContentDescription(R.id.web_app_shortcut_widgetElementText, titleDescription);

            // add content description for summary field
            int summaryId = resources.getIdentifier(
                    resources.getString(R.string.web_app_shortcut_summary, position + 1),
                    "string", getPackageName());
            String summaryDescription = shortcut.getSubtitle();
            if (summaryId != 0) {
                summaryDescription = getString(summaryId);
            }
            // The subtitle is appended after a space whichever text was chosen above.
            summaryDescription += (" " + shortcut.getSubtitle());
            remoteView.setContentDescription(R.id.web_app_shortcut_widgetElementImage, summaryDescription);
        }

        @Override
        public void onCreate() {
            LogUtil.logDebug("WebAPI", logTag, "onCreate", null);
        }

        @Override
        public void onDataSetChanged() {
            // refresh the shortcuts data
            LogUtil.logDebug("WebAPI", logTag, "onDataSetChanged", null);
            // The new list's items are copied into shortcuts, so the factory's list changes only
            // here.
            final ArrayList<TitledImage> newList = WebApiSettings.getInstance().getWebShortcutList();
            shortcuts.clear();
            shortcuts.addAll(newList);
            // Runs on every data change, rewriting the empty-view text of all instances.
            updateStatusText(newList.size());
        }

        @Override
        public void onDestroy() {
            LogUtil.logDebug("WebAPI", logTag, "onDestroy", null);
        }

        @Override
        public int getCount() {
            return shortcuts.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            LogUtil.logDebug("WebAPI", logTag, "GridRemoteViewsFactory.getViewAt", "position - " + position);
            // get each view
            final RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.web_app_shortcut_widget_element);

            // we show loading icon, if Adapter is asked to show more element than are loaded
            if (position >= getCount()) {
                return getLoadingView();
            }

            final TitledImage shortcut = shortcuts.get(position);
            remoteView.setTextViewText(R.id.web_app_shortcut_widgetElementText, shortcut.getTitle());

            // An item with an empty title gets no icon and keeps the layout's image; fetching the
            // icon may go to the network.
            if (!shortcut.getTitle().isEmpty()) {
                remoteView.setImageViewBitmap(R.id.web_app_shortcut_widgetElementImage,
                        getShortcutIcon(WebAppShortcutWidgetService.this, shortcut.getSubtitle()));
            }

            setDescriptions(remoteView, shortcut, position);

            // Add intent
            final Bundle extras = new Bundle();
            // The key matches the extra that WebAppShortcutWidget.onReceive reads; on a tap this
            // fill-in intent is merged into the grid's PendingIntent template.
            extras.putString("com.cisco.webapi.WebAppShortcutWidget.URI", shortcut.getSubtitle());
            final Intent fillInIntent = new Intent().putExtras(extras);
            remoteView.setOnClickFillInIntent(R.id.web_app_shortcut_widgetElementLayout, fillInIntent);

            try {
                // Each item holds for 500 ms before it is returned; an interrupt only prints a
                // stack trace and the view is still returned.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return remoteView;
        }

        @Override
        public RemoteViews getLoadingView() {
            LogUtil.logDebug("WebAPI", logTag, "getLoadingView", null);
            final RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.web_app_shortcut_widget_element);

            // Drawing the placeholder needs placeholderIcon, which this factory's constructor has
            // set.
            remoteView.setImageViewBitmap(R.id.web_app_shortcut_widgetElementImage,
                    getPlaceholderBitmap(WebAppShortcutWidgetService.this));
            remoteView.setTextViewText(R.id.web_app_shortcut_widgetElementText, getString(R.string.loading));
            return remoteView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the ID; with hasStableIds false, the host does not rely on
            // IDs staying tied to items across data changes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            LogUtil.logDebug("WebAPI", logTag, "hasStableIds", null);
            return false;
        }
    }

    /**
     * These static methods take the service instance and forward to its private members.
     */
    static Drawable getPlaceholderIcon(WebAppShortcutWidgetService webAppShortcutWidgetService) {
        return webAppShortcutWidgetService.placeholderIcon;
    }


    static void setPlaceholderIcon(WebAppShortcutWidgetService webAppShortcutWidgetService , Drawable icon) {
        webAppShortcutWidgetService.placeholderIcon = icon;
    }

    static Bitmap getPlaceholderBitmap(WebAppShortcutWidgetService webAppShortcutWidgetService ) {
        return webAppShortcutWidgetService.drawPlaceholderBitmap();
    }
    static Bitmap getShortcutIcon(WebAppShortcutWidgetService webAppShortcutWidgetService , String uri) {
        return webAppShortcutWidgetService.fetchShortcutIcon(uri);
    }

    static int getIconSize(WebAppShortcutWidgetService webAppShortcutWidgetService ) {
        return webAppShortcutWidgetService.getIconSize();
    }

    static void updateStatusText(WebAppShortcutWidgetService webAppShortcutWidgetService , int size) {
        webAppShortcutWidgetService.updateStatusText(size);
    }

    static String getLogTag() {
        return logTag;
    }

}
