/*
 * Builds one JSON object from the full settings map, including registered keys that hold no value,
 * leaves out the ignored keys, and writes it through the session in a single call. The caller
 * still owns the session and must close it afterwards.
 */
package configs;

import android.content.Context;
import android.util.Log;

import com.welviro.preferenceui.SettingsProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Hands the app's stored settings to a collection session, leaving out the keys to ignore.
 */
public class ConfigUploader {

    /**
     * ignoreKeys holds the hidden keys and the user keys (string, boolean, integer and long); a key
     * in any of these sets is not collected.
     */
    public static void upload(Context context, ConfigSession session, ArrayList<Set<String>> ignoreKeys) {
        JSONObject configs = new JSONObject();
        int count = 0;
        for (Map.Entry<String, ?> entry : SettingsProvider.getInstance(context).getAll().entrySet()) {
            // A key is dropped as soon as any one of the sets holds it.
            if (isIgnored(entry.getKey(), ignoreKeys)) {
                continue;
            }
            try {
                // JSONObject removes a key put with a Java null, so a missing value is written as
                // JSONObject.NULL to keep the key.
                configs.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                count++;
            } catch (JSONException e) {
                Log.d("SlnkContentProvider", "upload: skipped " + entry.getKey() + " : " + e.getMessage());
            }
        }
        boolean written = session.write(configs.toString());
        // count holds the entries actually put, not every key seen.
        Log.d("SlnkContentProvider", "upload: " + count + " configs of " + context.getPackageName() + (written ? " written" : " not written"));
    }

    private static boolean isIgnored(String key, ArrayList<Set<String>> ignoreKeys) {
        for (Set<String> keys : ignoreKeys) {
            if (keys.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
