package app.preferences;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import app.telephony.LogUtil;

import java.lang.invoke.MethodHandles;

/**
 * Reads another app's preference store of the same kind as this app's SettingsProvider, through
 * its provider at content://&lt;authority&gt;/&lt;type&gt;/preferences/&lt;key&gt;: the default goes in
 * the query-args Bundle under "defaultValue" and the answer is the text of the column "value" ("1"
 * for a true boolean). The default is returned when the provider, the row or the value is missing.
 * Holds one unstable client until close().
 */
public class ExternalPreferences {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private final String authority;
    private final ContentProviderClient providerClient;

    public ExternalPreferences(Context context, String authority) {
        this.authority = authority;
        this.providerClient = context.getContentResolver().acquireUnstableContentProviderClient(authority);
    }

    private String query(String type, String key, Bundle bundle) {
        if (providerClient == null) {
            LogUtil.logDebug("WebAPI", TAG, "query", "no provider " + authority);
            return null;
        }
        Uri uri = Uri.parse("content://" + authority + "/" + type + "/preferences/" + key);
        try (Cursor cursor = providerClient.query(uri, null, bundle, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("value"));
            }
        } catch (RemoteException | RuntimeException e) {
            LogUtil.logError("WebAPI", TAG, "query", uri + " : " + e);
        }
        return null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("defaultValue", defaultValue);
        String value = query("boolean", key, bundle);
        return (value != null) ? "1".equals(value) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        Bundle bundle = new Bundle();
        bundle.putString("defaultValue", defaultValue);
        String value = query("string", key, bundle);
        return (value != null) ? value : defaultValue;
    }

    public void close() {
        if (providerClient != null) {
            providerClient.close();
        }
    }
}
