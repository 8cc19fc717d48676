package provider;

import android.content.Context;

import app.preferences.ExternalPreferences;

/**
 * The call-control provider the phone is set up for: UCM (the call manager with TFTP and CAPF)
 * or WEBEX. It is read from the phone app's preference store, string "provider_type", and is
 * UCM while that is unset or names no constant here (case is ignored).
 */
public enum ProviderType {
    UCM,
    WEBEX;

    public static ProviderType getProviderType(Context context) {
        ExternalPreferences phonePreferences = new ExternalPreferences(context, "com.cisco.phone");
        String name;
        try {
            name = phonePreferences.getString("provider_type", null);
        } finally {
            phonePreferences.close();
        }
        for (ProviderType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UCM;
    }
}
