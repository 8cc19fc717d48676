/*
 * Two roles share one class: the process-wide store built by getInstance, and the provider object
 * the system creates, whose own context and preferences fields are never set, so every provider
 * call works through getInstance. Reads tolerate a key stored under another type by catching
 * ClassCastException and falling back, writes go through SharedPreferences.apply, and the
 * registered change listener turns every stored change into notifications. Hidden keys are
 * filtered only for callers from another uid.
 */
package com.welviro.preferenceui;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.Process;

import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import manager.WebApiManager;

/**
 * The app's typed settings store, kept in the app's default SharedPreferences (the file the
 * preference screens also write), and the ContentProvider that serves it at
 * content://&lt;package&gt;/{boolean,integer,string}/preferences/&lt;key&gt;.
 * <p>
 * A query takes its default in the query-args Bundle under "defaultValue" and answers one row with
 * the column "value" as text ("1" or "0" for a boolean). update and insert take the new value under
 * "value" in the ContentValues. Every change of a stored value, whichever way it was written,
 * notifies the URIs of its key. The keys WebApiManager holds hidden are not served to other apps.
 * <p>
 * The store is one instance per process (getInstance); the provider instance that the system
 * creates answers from that same store.
 */
public class SettingsProvider extends ContentProvider {

    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_INTEGER = "integer";
    private static final String TYPE_STRING = "string";

    private static final String PREFERENCES = "preferences";
    private static final String COLUMN_VALUE = "value";
    private static final String DEFAULT_VALUE = "defaultValue";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully opened store to
     * other threads.
     */
    private static volatile SettingsProvider instance = null;

    private Context context;
    private SharedPreferences preferences;
    /**
     * Synchronized because addKeys and getAll may run on different threads; iterating it still
     * needs the explicit lock that getAll takes.
     */
    private final Set<String> keys = Collections.synchronizedSet(new HashSet<>());

    /**
     * Held here because SharedPreferences keeps its listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            (sharedPreferences, key) -> notifyKey(key);

    /**
     * The context matters only on the first call; later calls return the existing store whatever
     * context they pass.
     */
    public static SettingsProvider getInstance(Context context) {
        // The unlocked read skips the lock once the store exists; the second check inside the lock
        // keeps two threads that both saw null from building two stores.
        if (instance == null) {
            synchronized (SettingsProvider.class) {
                if (instance == null) {
                    SettingsProvider store = new SettingsProvider();
                    store.open(context);
                    // Published only after open, so no thread ever sees a store without
                    // preferences.
                    instance = store;
                }
            }
        }
        return instance;
    }

    private void open(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is kept because the store outlives the component that first
        // called getInstance; the given context is the fallback when it has none.
        this.context = (appContext != null) ? appContext : context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // From here on, every write to the default preferences file, including those made by
        // preference screens, reaches notifyKey.
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public Uri buildUri(String type, String key) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName())
                .appendPath(type)
                .appendPath(PREFERENCES)
                .appendPath(key)
                .build();
    }

    /**
     * The key's URIs under all three types are notified: a removed key has no type left, and a
     * key may be written under one type and observed under another (the volume is text and int).
     */
    private void notifyKey(String key) {
        // The listener can be called with a null key, for instance when the whole file is cleared,
        // and such a key has no URIs to notify.
        if (key == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(buildUri(TYPE_BOOLEAN, key), null);
        resolver.notifyChange(buildUri(TYPE_INTEGER, key), null);
        resolver.notifyChange(buildUri(TYPE_STRING, key), null);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // A value stored under another type makes SharedPreferences throw ClassCastException; the
        // caller gets the default instead of a failure.
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the key holds no value.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    private String getString(String key, String defaultValue) {
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            // Reached only when the key holds a non-string value, which is returned as text: a
            // stored int 7 gives "7", a boolean true gives "true".
            return String.valueOf(preferences.getAll().get(key));
        }
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * A value stored as text, such as the volume, is read as a number; text that is no number
     * gives the default.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                // Text fallback: " 12 " trims and parses to 12, "12a" throws NumberFormatException
                // and gives the default, and a boolean or long under the key makes getString throw
                // ClassCastException, which also gives the default.
                return Integer.parseInt(preferences.getString(key, "").trim());
            } catch (ClassCastException | NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * True when the store holds a value of any type for the key.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Every stored key with its value, and every key registered with addKeys that holds no value
     * yet, with null.
     */
    public Map<String, ?> getAll() {
        // Copied because the map from SharedPreferences must not be modified; the copy is what
        // lets registered keys be added.
        Map<String, Object> all = new HashMap<>(preferences.getAll());
        // Iterating a synchronized set needs its lock, otherwise a concurrent addKeys could throw
        // ConcurrentModificationException.
        synchronized (keys) {
            for (String key : keys) {
                // putIfAbsent leaves stored values untouched; HashMap accepts the null value.
                all.putIfAbsent(key, null);
            }
        }
        return all;
    }

    /**
     * Registers the app's settings keys (R.array.oldQr2Keys), so that getAll lists them even
     * while they hold no value.
     */
    public void addKeys(List<String> keys) {
        // Duplicates are absorbed by the set, so registering the same keys twice is harmless.
        this.keys.addAll(keys);
    }

    /**
     * False while the app's managed configuration (application restrictions set by the device's
     * management) holds values: the settings are then controlled by the manager, not the user.
     */
    public boolean isWritable() {
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Without the restrictions service there can be no managed configuration, so the settings
        // count as writable.
        if (restrictionsManager == null) {
            return true;
        }
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        // A null or empty Bundle means no managed values are set.
        return restrictions == null || restrictions.isEmpty();
    }

    // ContentProvider

    @Override
    public boolean onCreate() {
        // Builds or reuses the shared store from the provider's context.
        getInstance(getContext());
        return true;
    }

    /**
     * The keys that WebApiManager holds hidden are neither read nor written for another app.
     */
    private static boolean isHiddenFromCaller(String key) {
        // Calls from this app's own uid see every key; outside a binder call getCallingUid returns
        // the own uid, so local callers are never filtered.
        return Binder.getCallingUid() != Process.myUid() && WebApiManager.isHiddenKey(key);
    }

    /**
     * Path segments: type, "preferences", key.
     */
    private static List<String> parse(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Example: /boolean/preferences/x passes, while /boolean/x or /boolean/prefs/x throws; the
        // type segment is checked later by each operation.
        if (segments.size() != 3 || !PREFERENCES.equals(segments.get(1))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return segments;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        List<String> segments = parse(uri);
        String type = segments.get(0);
        String key = segments.get(2);
        // A hidden key is answered with null rather than with an empty cursor.
        if (isHiddenFromCaller(key)) {
            return null;
        }
        SettingsProvider store = getInstance(getContext());
        // Bundle.EMPTY lets the legacy overload, which passes null, fall back to the defaults
        // false, 0 and null.
        Bundle args = (queryArgs != null) ? queryArgs : Bundle.EMPTY;
        String value;
        switch (type) {
            case TYPE_BOOLEAN:
                // Booleans travel as "1" or "0", so a client can read the column with getInt or
                // compare the text.
                value = store.getBoolean(key, args.getBoolean(DEFAULT_VALUE, false)) ? "1" : "0";
                break;
            case TYPE_INTEGER:
                value = String.valueOf(store.getInt(key, args.getInt(DEFAULT_VALUE, 0)));
                break;
            case TYPE_STRING:
                // With no default given, a missing key yields a row whose value is null.
                value = store.getString(key, args.getString(DEFAULT_VALUE));
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
        // Capacity 1, since the cursor always holds exactly one row.
        MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_VALUE }, 1);
        cursor.addRow(new Object[] { value });
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order are all ignored.
        return query(uri, projection, (Bundle) null, null);
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = parse(uri);
        // Example: authority "p" and type "string" give vnd.android.cursor.item/vnd.p.string; an
        // unknown type segment is not rejected here.
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + uri.getAuthority() + "." + segments.get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Follows exactly the rules of update; the input URI is returned on success and null when
        // nothing was stored.
        return (update(uri, values, null, null) > 0) ? uri : null;
    }

    /**
     * Returns 1 when the value was stored, 0 when values holds no "value" or the key is hidden.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = parse(uri);
        String type = segments.get(0);
        String key = segments.get(2);
        // These checks run before the type is examined, so an unknown type with missing values
        // returns 0 instead of throwing.
        if (values == null || !values.containsKey(COLUMN_VALUE) || isHiddenFromCaller(key)) {
            return 0;
        }
        SettingsProvider store = getInstance(getContext());
        switch (type) {
            case TYPE_BOOLEAN:
                // ContentValues converts text and numbers to a Boolean; a value it cannot convert
                // gives null and so 0.
                Boolean booleanValue = values.getAsBoolean(COLUMN_VALUE);
                if (booleanValue == null) {
                    return 0;
                }
                store.putBoolean(key, booleanValue);
                return 1;
            case TYPE_INTEGER:
                // Text that does not parse as an integer gives null and so 0.
                Integer intValue = values.getAsInteger(COLUMN_VALUE);
                if (intValue == null) {
                    return 0;
                }
                store.putInt(key, intValue);
                return 1;
            case TYPE_STRING:
                // A null string still counts as stored (1), although putString then removes the
                // key.
                store.putString(key, values.getAsString(COLUMN_VALUE));
                return 1;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String key = parse(uri).get(2);
        SettingsProvider store = getInstance(getContext());
        // Deleting a key that holds no value returns 0, as does a hidden key for another app.
        if (!store.contains(key) || isHiddenFromCaller(key)) {
            return 0;
        }
        // Removed through the store's editor directly; the change listener still notifies the
        // key's URIs.
        store.preferences.edit().remove(key).apply();
        return 1;
    }
}
