package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.robolectric.Robolectric;

/**
 * Stand-in for the preference stores of the phone app (com.cisco.phone), the emergency app
 * (com.cisco.emergency), the logging app (com.cisco.logging) and the system updater
 * (com.cisco.sysupdater): content://&lt;authority&gt;/&lt;type&gt;/preferences/&lt;key&gt; answers one
 * row with the column "value" as text ("1"/"0" for a boolean), the caller's Bundle "defaultValue"
 * when the key is not set. Values come from stubs/phone-preferences.properties (or the file named
 * by -Dphone.preferences), keys "&lt;authority&gt;/&lt;key&gt;"; the apps' stand-ins change their own
 * (put).
 */
public class PreferenceStores extends ContentProvider {

    public static final String[] AUTHORITIES = {
            "com.cisco.phone", "com.cisco.emergency", "com.cisco.logging", "com.cisco.sysupdater" };

    private static volatile Properties values = new Properties();

    /** Registers the four stores with the values of the data file. */
    public static void install() {
        install(load());
    }

    public static void install(Properties stored) {
        values = stored;
        for (String authority : AUTHORITIES) {
            Robolectric.setupContentProvider(PreferenceStores.class, authority);
        }
    }

    /** Reads the data file again (the phone reloads its configuration). */
    public static void reload() {
        values = load();
    }

    public static String get(String authority, String key) {
        return values.getProperty(authority + "/" + key);
    }

    /** The store's own app writes a value. */
    public static void put(String authority, String key, String value) {
        values.setProperty(authority + "/" + key, value);
    }

    private static Properties load() {
        Properties stored = new Properties();
        String path = System.getProperty("phone.preferences", "stubs/phone-preferences.properties");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            stored.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the preference stores " + path, e);
        }
        return stored;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !"preferences".equals(segments.get(1))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String type = segments.get(0);
        String value = get(uri.getAuthority(), segments.get(2));
        if (value == null) {
            Object defaultValue = queryArgs == null ? null : queryArgs.get("defaultValue");
            value = defaultValue == null ? null : String.valueOf(defaultValue);
        }
        if ("boolean".equals(type) && value != null) {
            value = Boolean.parseBoolean(value) || "1".equals(value) ? "1" : "0";
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { "value" }, 1);
        cursor.addRow(new Object[] { value });
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, (Bundle) null, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only store");
    }
}
