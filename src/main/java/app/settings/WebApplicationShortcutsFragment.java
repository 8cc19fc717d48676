/*
 * Shows the web application shortcut preferences inflated from XML; onSettingChanged ignores every
 * key, so no setting is written from this screen.
 */
package app.settings;

import android.os.Bundle;

import com.cisco.webapi.R;

import app.preference.BaseSettingsFragment;

public class WebApplicationShortcutsFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.web_application_shortcuts);

    }

    @Override
    public void onSettingChanged(String key, Object newValue) {

    }
}
