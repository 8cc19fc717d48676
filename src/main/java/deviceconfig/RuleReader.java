package deviceconfig;

import android.content.Context;

import app.preferences.ExternalPreferences;

/**
 * Reads the phone's configured rules by rule name, e.g. "Profile_Rule" or "PRT_Upload_Rule", from
 * the phone app's preference store (content://com.cisco.phone/string/preferences/&lt;rule name&gt;).
 */
public class RuleReader {
    private static final String PHONE_AUTHORITY = "com.cisco.phone";

    /**
     * Returns the raw configured rule, or "" when the rule is not configured.
     */
    public String read(Context context, String ruleName) {
        ExternalPreferences preferences = new ExternalPreferences(context, PHONE_AUTHORITY);
        try {
            String value = preferences.getString(ruleName, "");
            return value != null ? value : "";
        } finally {
            preferences.close();
        }
    }
}
