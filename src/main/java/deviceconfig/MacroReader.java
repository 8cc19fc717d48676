package deviceconfig;

import android.content.Context;

import app.preferences.ExternalPreferences;

/**
 * Reads the phone's macro values by macro name, e.g. "Profile_Rule_Expanded_Macro" or
 * "PRT_HTTP_Header", from the phone app's preference store
 * (content://com.cisco.phone/string/preferences/&lt;macro name&gt;).
 */
public class MacroReader {
    private static final String PHONE_AUTHORITY = "com.cisco.phone";

    /**
     * Returns the value of the named macro, or "" when it is not set.
     */
    public String read(Context context, String macroName) {
        ExternalPreferences preferences = new ExternalPreferences(context, PHONE_AUTHORITY);
        try {
            String value = preferences.getString(macroName, "");
            return value != null ? value : "";
        } finally {
            preferences.close();
        }
    }
}
