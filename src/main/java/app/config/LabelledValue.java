package app.config;

import android.content.Context;

import app.preferences.ExternalPreferences;

/**
 * One configuration value of the phone, named by its display label, e.g. "TFTP server 1" or
 * "Cisco load ID". The value is read from the phone app's preference store
 * (content://com.cisco.phone/string/preferences/&lt;label&gt;).
 */
public class LabelledValue {
    private static final String PHONE_AUTHORITY = "com.cisco.phone";
    private final String label;

    public LabelledValue(String label) {
        this.label = label;
    }

    /**
     * Returns the value stored under the label, or "" when it is not set.
     */
    public String getValue(Context context) {
        ExternalPreferences preferences = new ExternalPreferences(context, PHONE_AUTHORITY);
        try {
            String value = preferences.getString(label, "");
            return value != null ? value : "";
        } finally {
            preferences.close();
        }
    }
}
