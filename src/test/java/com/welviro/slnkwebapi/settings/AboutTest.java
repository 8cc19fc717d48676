/*
 * Opens the About activity with the displayHome extra and checks its name and version texts, the
 * home-as-up flag, and that navigating up finishes it.
 */
package com.welviro.slnkwebapi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cisco.webapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /** The about page names the app and its version; its up arrow closes it. */
    @Test
    public void showsNameAndVersion() {
        // setup brings the activity to resumed, so its views and action bar are ready to read.
        About about = Robolectric.buildActivity(About.class, new Intent().putExtra("displayHome", true)).setup().get();
        assertEquals("WebAPI", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is tested with a mask.
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        about.onSupportNavigateUp();
        assertTrue(about.isFinishing());
    }
}
