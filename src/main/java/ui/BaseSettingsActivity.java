package ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the settings screens. The layout brings its own toolbar under the root view named by
 * getRootLayoutId; it becomes the action bar and shows the up arrow when isDisplayHomeEnabled.
 * The up arrow acts as Back.
 */
public abstract class BaseSettingsActivity extends AppCompatActivity {

    /**
     * @return the id of the root view of the layout, under which the toolbar is looked up
     */
    public abstract int getRootLayoutId();

    /**
     * @return true when the first screen shows the up arrow
     */
    public abstract boolean isDisplayHomeEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's toolbar takes the place of the window's title bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final Toolbar toolbar = findToolbar(findViewById(getRootLayoutId()));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            showBackButton(isDisplayHomeEnabled());
        }
    }

    /**
     * Shows or hides the up arrow of the toolbar.
     *
     * @param show true to show it
     */
    public void showBackButton(boolean show) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The first toolbar in the view tree, depth first; null when there is none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }
}
