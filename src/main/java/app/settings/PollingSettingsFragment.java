/*
 * Keeps the polling settings screen in step with the stored web API polling values. onCreate
 * inflates the preferences, hooks a change listener on the respond method list and registers four
 * inner setters, and onDestroy unregisters them. When a setter's update runs, it copies one value
 * from the WebApiSettings singleton into its preference. The respond URL field is enabled only
 * while the respond method equals the url string. That rule is applied from three places: the
 * change listener, onResume and the respond method setter.
 */
package app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.Preference;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SlnkEditTextPreference;
import com.welviro.preferenceui.SlnkListPreference;

import app.preference.BaseSettingsFragment;
import webapi.WebApiSettings;

public class PollingSettingsFragment extends BaseSettingsFragment {

    /**
     * Each setter field holds Updater.EMPTY while unregistered. onCreate replaces it with a live
     * setter, and onDestroy puts EMPTY back.
     */
    Updater usernameSetter = Updater.EMPTY;
    Updater passwordSetter = Updater.EMPTY;
    Updater respondMethodSetter = Updater.EMPTY;
    Updater respondUrlSetter = Updater.EMPTY;

    /**
     * Change listener for the respond method list. A null value returns false, which tells the
     * preference framework to reject the change. Otherwise the URL field's enabled state is set
     * from the new value before it is stored, and returning true accepts it.
     */
    private boolean onRespondMethodChanged(Preference preference, Object newValue) {

        if (newValue == null) {
            return false;
        }

        updateRespondUrlPreference(newValue.toString());

        return true;
    }

    /**
     * Does nothing if the URL preference is not in the inflated hierarchy. The comparison is an
     * exact, case-sensitive equals against the url string resource, so a value that differs only
     * in case leaves the field disabled, and a null method disables it too.
     */
    private void updateRespondUrlPreference(String currentRespondMethod) {

        // The "Respond URL" preference (url entry field) should be disabled whenever the
        // respond method is anything but "URL".
        Preference urlPref = findPreference(getResources().getString(R.string.polling_url_to_respond));

        if (urlPref != null) {

            if (currentRespondMethod != null) {

                boolean enablePref = currentRespondMethod.equals(getString(R.string.url));

                urlPref.setEnabled(enablePref);

            } else {

                urlPref.setEnabled(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the saved method each time the screen resumes. The field's enabled state then
        // follows the stored value, not only changes made through the listener while the screen
        // was shown.
        final String currentRespondMethod = WebApiSettings.getInstance().getPollingRespondMethod();

        updateRespondUrlPreference(currentRespondMethod);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be inflated before findPreference below; otherwise the lookup returns null
        // and no listener is attached.
        addPreferencesFromResource(R.xml.phone_state_polling);

        final Preference pref = findPreference(getString(R.string.polling_respond_method));
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this::onRespondMethodChanged);
        }

        // Every setter gets a handler on the looper of the thread running onCreate.
        Handler handler = new Handler(Looper.myLooper());

        // Reuses an existing setter if onCreate runs again before onDestroy, instead of creating a second one.
        if (usernameSetter == Updater.EMPTY) {
            usernameSetter = new UsernameSetter();
        }
        usernameSetter.register( handler );

        if (passwordSetter == Updater.EMPTY) {
            passwordSetter = new PasswordSetter();
        }
        passwordSetter.register( handler );

        if (respondMethodSetter == Updater.EMPTY) {
            respondMethodSetter = new RespondMethodSetter();
        }
        respondMethodSetter.register( handler );

        if (respondUrlSetter == Updater.EMPTY) {
            respondUrlSetter = new RespondUrlSetter();
        }
        respondUrlSetter.register( handler );
    }

    @Override
    public void onDestroy() {

        // Each setter is unregistered before its field returns to EMPTY, and all of this happens
        // before super.onDestroy.
        usernameSetter.unregister();
        // Resetting to EMPTY makes the identity checks in a later onCreate build fresh setters.
        usernameSetter = Updater.EMPTY;

        passwordSetter.unregister();
        passwordSetter = Updater.EMPTY;

        respondMethodSetter.unregister();
        respondMethodSetter = Updater.EMPTY;

        respondUrlSetter.unregister();
        respondUrlSetter = Updater.EMPTY;

        super.onDestroy();
    }

    /**
     * Ignores every key and value, so unlike the push screen nothing is written to WebApiSettings
     * from here.
     */
    @Override
    public void onSettingChanged(String key, Object newValue) {
    }

    /**
     * Each setter passes a string resource id to its base class, and in update it looks up the
     * preference by the key it gets back. The cast throws ClassCastException if the XML declares a
     * different preference type under that key, and a missing preference makes update do nothing.
     */
    class UsernameSetter extends PreferenceUpdater {
        UsernameSetter() {
            super( R.string.web_api_polling_username );
        }

        @Override
        public void update() {
            SlnkEditTextPreference pref =
                    (SlnkEditTextPreference) PollingSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                pref.setText(
                        WebApiSettings.getInstance().getWebApiPollingUsername() );
            }
        }
    }

    class PasswordSetter extends PreferenceUpdater {
        PasswordSetter() {
            super( R.string.web_api_polling_password );
        }

        @Override
        public void update() {
            SlnkEditTextPreference pref =
                    (SlnkEditTextPreference) PollingSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                pref.setText(
                        WebApiSettings.getInstance().getWebApiPollingPassword() );
            }
        }
    }
    class RespondMethodSetter extends PreferenceUpdater {
        RespondMethodSetter() {
            super( R.string.polling_respond_method );
        }

        @Override
        public void update() {
            SlnkListPreference pref =
                    (SlnkListPreference) PollingSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {

                final String pollingRespondMethod =
                        WebApiSettings.getInstance().getPollingRespondMethod();

                // findIndexOfValue gives -1 when the stored method is not one of the list's entry
                // values; then neither the list selection nor the URL field is touched.
                int index = pref.findIndexOfValue( pollingRespondMethod );
                if (index != -1) {

                    pref.setValueIndex(index);

                    // After the stored method is selected, the URL field is checked against the
                    // same value so both controls agree.
                    refreshRespondUrl(PollingSettingsFragment.this, pollingRespondMethod);
                }
            }
        }
    }

    class RespondUrlSetter extends PreferenceUpdater {
        RespondUrlSetter() {
            super( R.string.polling_url_to_respond );
        }

        @Override
        public void update() {
            SlnkEditTextPreference pref =
                    (SlnkEditTextPreference) PollingSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                pref.setText(
                        WebApiSettings.getInstance().getPollingUrlToRespond() );
            }
        }
    }

    // Lets the inner setters refresh the "Respond URL" preference of the given fragment.
    static void refreshRespondUrl(PollingSettingsFragment fragment, String respondMethodValue) {

        fragment.updateRespondUrlPreference(respondMethodValue);
    }
}
