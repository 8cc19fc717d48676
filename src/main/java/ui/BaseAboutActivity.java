package ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cisco.webapi.R;

/**
 * The about page: the app's name, its version and the logo that the subclass gives. The up arrow
 * shows when the starter asks for it with the extra "displayHome", and closes the page.
 */
public abstract class BaseAboutActivity extends AppCompatActivity {

    /**
     * @return the drawable shown as the logo
     */
    protected abstract int getLogoResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        ((ImageView) findViewById(R.id.about_logo)).setImageResource(getLogoResId());
        ((TextView) findViewById(R.id.about_app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, getVersionName()));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("displayHome", false));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Cannot happen for the running package itself; the version then stays empty.
            return "";
        }
    }
}
