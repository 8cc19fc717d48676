/*
 * Hosts the WebAPI settings fragment under a custom toolbar. On back, it first unwinds fragment
 * back-stack entries, restoring the main title and hiding the up arrow, and only then leaves the
 * screen.
 */
package com.welviro.slnkwebapi.settings;

import android.content.Intent;
import android.os.Bundle;

import com.cisco.webapi.R;
import com.welviro.preferenceui.views.SlnkToolbar;

import ui.BaseSettingsActivity;

/**
 * SettingsActivity is the activity for setting the webAPI settings.
 */
public class SettingsActivity extends BaseSettingsActivity {

    private SlnkToolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // The toolbar must be looked up before setToolbarTitle runs, because that method
        // dereferences this field.
        toolbar = findViewById(R.id.setting_activity_toolbar);
        setToolbarTitle(getResources().getString(R.string.web_api_settings));
        getSupportFragmentManager()
                .beginTransaction().replace(R.id.settings_toolbar_fragment_content,new WebApiSettingsFragment())
                .commit();
    }


    @Override
    public int getRootLayoutId(){
        // Lets the base activity find this screen's root view.
        return R.id.settings_activity_root_layout;
    }


    protected void setToolbarTitle(String title){
        toolbar.setTitle(title);
    }

    @Override
    public void onBackPressed() {
        if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            getSupportFragmentManager().popBackStack();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setToolbarTitle(getResources().getString(R.string.web_api_settings));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isDisplayHomeEnabled() {
        // Home display is off when there is no intent or the displayHome extra is absent.
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra("displayHome", false);
    }
}
