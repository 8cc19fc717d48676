package app.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import java.util.Set;

import prefs.TypedDataStore;

/**
 * Base of the settings screens. The screens add their preferences in onCreate. Preferences that
 * bring no data store of their own are stored in the settings provider, and every value they
 * store is then handed to onSettingChanged.
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Called after a preference of this screen has stored a new value.
     *
     * @param key      the key of the preference
     * @param newValue the value that was stored
     */
    public abstract void onSettingChanged(String key, Object newValue);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before the screens add their preferences, so their initial values come from the
        // settings provider too; a preference shows its own default until a value is stored.
        getPreferenceManager().setPreferenceDataStore(new TypedDataStore(requireContext(), true) {
            @Override
            public void putString(String key, String value) {
                super.putString(key, value);
                onSettingChanged(key, value);
            }

            @Override
            public void putStringSet(String key, Set<String> values) {
                super.putStringSet(key, values);
                onSettingChanged(key, values);
            }

            @Override
            public void putInt(String key, int value) {
                super.putInt(key, value);
                onSettingChanged(key, value);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                super.putBoolean(key, value);
                onSettingChanged(key, value);
            }
        });
    }
}
