package deviceconfig;

import android.content.Context;

import app.config.LabelledValue;

/**
 * Reads the phone's macro values by macro name, e.g. "Profile_Rule_Expanded_Macro" or
 * "PRT_HTTP_Header", from the phone app's preference store
 * (content://com.cisco.phone/string/preferences/&lt;macro name&gt;).
 */
public class MacroReader {
    /**
     * Returns the value of the named macro, or "" when it is not set.
     */
    public String read(Context context, String macroName) {
        return new LabelledValue(macroName).getValue(context);
    }
}
