package provider;

import android.content.Context;

import app.telephony.LogUtil;

import com.welviro.preferenceui.SettingsProvider;

import java.lang.invoke.MethodHandles;

/**
 * Passes a value the app wrote itself on to the other form of the same setting. A setting that
 * managers write as an integer under its key is kept as text under the key plus "_string" (the
 * volume); WebAPI turns a change of the integer key into the text form, and this writes the app's
 * own changes back the other way, so that the observers and readers of either form see them.
 */
public class SettingsNotifier {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final String TEXT_SUFFIX = "_string";

    private final SettingsProvider store;

    public SettingsNotifier(Context context) {
        store = SettingsProvider.getInstance(context);
    }

    /**
     * Written as text too when the store holds the text form of the key.
     */
    public void writeInt(String name, int value) {
        String textKey = name + TEXT_SUFFIX;
        if (store.contains(textKey)) {
            store.putString(textKey, String.valueOf(value));
        }
    }

    /**
     * The text form of a setting is written as an integer under its integer key; text that is no
     * number leaves that key as it is.
     */
    public void writeString(String name, String value) {
        String intKey = name.replace(TEXT_SUFFIX, "");
        if (intKey.equals(name)) {
            return;
        }
        try {
            store.putInt(intKey, Integer.parseInt(value.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            LogUtil.logWarning("WebAPI", TAG, "writeString", name + ": not a number: " + value);
        }
    }
}
