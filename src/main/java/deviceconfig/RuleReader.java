package deviceconfig;

import android.content.Context;

import app.config.LabelledValue;

/**
 * Reads the phone's configured rules by rule name, e.g. "Profile_Rule" or "PRT_Upload_Rule", from
 * the phone app's preference store (content://com.cisco.phone/string/preferences/&lt;rule name&gt;).
 */
public class RuleReader {
    /**
     * Returns the raw configured rule, or "" when the rule is not configured.
     */
    public String read(Context context, String ruleName) {
        return new LabelledValue(ruleName).getValue(context);
    }
}
