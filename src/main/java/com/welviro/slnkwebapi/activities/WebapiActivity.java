/*
 * Shows a grid of web-app shortcuts backed by ImageAdapter and opens the tapped app's URL in a
 * display activity of another package. Between onStart and onStop it keeps a connectivity receiver
 * registered, which lets the adapter fetch icons only on connected Wi-Fi. Over the same span it
 * keeps 24 ListRefreshTask updaters registered with a main-thread handler, twelve for shortcut
 * strings and twelve for URI strings. When one of them changes, the adapter reloads its shortcuts
 * and the no-results label is shown or hidden. onResume refreshes the adapter and label, onDestroy
 * stops the adapter's task, and the options menu opens settings or about.
 */
package com.welviro.slnkwebapi.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.settings.About;
import com.welviro.slnkwebapi.settings.SettingsActivity;

import base.BaseActivity;
import app.settings.ResourceStringUpdater;
import app.settings.Updater;
import app.telephony.LogUtil;
import webapi.ImageAdapter;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class WebapiActivity extends BaseActivity {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private BroadcastReceiver connectivityReceiver = null;
    ImageAdapter adapter;
    private TextView emptyView;

    /**
     * Built during construction, before onCreate, by createShortcutItem for ordinals 1 to 12
     * inclusive; building touches no views, and each item is only registered in onStart.
     */
    final List<Updater> shortcutItems = IntStream
            .rangeClosed(1, 12)
            .mapToObj(this::createShortcutItem)
            .collect(Collectors.toList());

    /**
     * Same twelve ordinals paired with the URI string resource instead of the shortcut one.
     */
    final List<Updater> uriItems = IntStream
            .rangeClosed(1, 12)
            .mapToObj(this::createUriItem)
            .collect(Collectors.toList());

    @Override
    protected boolean isTitleHidden() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The URL is read from the tapped cell's view tag. The target activity lives in another
     * package, and it is started through the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void openWebApp(AdapterView<?> parent, View view, int position, long id) {
        String url = (String) view.getTag();
        LogUtil.logDebug("WebAPI", TAG, "onCreate", "onItemClick position - " + position + ", URL - " + url);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.WebAppDisplay"));
        intent.putExtra("message", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    /**
     * Inner class, so it reaches the activity's adapter and emptyView. Each instance is built with
     * a string resource and an ordinal, and when notified it reloads and refreshes the grid and
     * updates the no-results label.
     */
    class ListRefreshTask extends ResourceStringUpdater {
        ListRefreshTask(int resourceId, int id) {
            super(resourceId, id);
        }

        @Override
        public void notifyChanged() {
            adapter.loadShortcuts();
            adapter.refresh();
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A new receiver is made on every onStart and unregistered in onStop, so registrations stay
     * paired. Any connectivity change other than connected Wi-Fi, mobile data included, turns icon
     * fetching off.
     */
    private void registerConnectivityReceiver() {
        LogUtil.logDebug("WebAPI", TAG, "registerConnectivityChange", "");
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && networkInfo.isConnected()) {
                        adapter.setFetchIcons(true);
                    } else {
                        adapter.setFetchIcons(false);
                    }
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug("WebAPI", TAG, "onCreate", "");
        setContentView(R.layout.webapi_activity);
        emptyView = findViewById(R.id.tv_no_result);
        GridView gridView = findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this::openWebApp);
        // The adapter is attached after the click listener, and onStart and onResume both rely on
        // it existing.
        adapter = new ImageAdapter(this);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the adapter to stop its task once the activity is gone.
        adapter.stopTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu targets get the displayHome extra; CLEAR_TOP brings an existing instance of
        // the target to the top instead of stacking a new one.
        int id = item.getItemId();
        Intent intent = new Intent();
        intent.putExtra("displayHome", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (id == R.id.action_settings) {
            intent.setClass(this, SettingsActivity.class);
        } else if (id == R.id.about) {
            intent.setClass(this, About.class);
        }
        // Limits intent resolution to this app's package.
        intent.setPackage("com.cisco.webapi");
        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logDebug("WebAPI", TAG, "onResume", "");
        // Refreshing on every resume keeps the grid and the no-results label current after
        // returning from settings.
        adapter.refresh();
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logDebug("WebAPI", TAG, "onStart", "");
        // The receiver is registered before the adapter loads shortcuts, and the updaters are
        // registered after, each with a handler on the looper of the thread running onStart, which
        // is the main thread.
        registerConnectivityReceiver();
        adapter.loadShortcuts();
        Handler handler = new Handler(Looper.myLooper());
        shortcutItems.forEach(item -> runShortcutItem(handler, item));
        uriItems.forEach(item -> runUriItem(handler, item));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logDebug("WebAPI", TAG, "onStop", "");
        // Undoes all three registrations from onStart; the receiver field holds the instance made
        // by the latest onStart.
        unregisterReceiver(connectivityReceiver);
        uriItems.forEach(Updater::unregister);
        shortcutItems.forEach(Updater::unregister);
    }

    // private methods
    private ListRefreshTask createShortcutItem(int ordinal) {
        return new ListRefreshTask(R.string.web_app_shortcut_, ordinal);
    }

    private ListRefreshTask createUriItem(int ordinal) {
        return new ListRefreshTask(R.string.web_app_uri_, ordinal);
    }

    private static void runShortcutItem(Handler handler, Updater item) {
        item.register(handler);
    }

    private static void runUriItem(Handler handler, Updater item) {
        item.register(handler);
    }
}
