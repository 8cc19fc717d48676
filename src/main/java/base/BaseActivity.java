/*
 * Activity base that asks each subclass once, during onCreate, whether to drop the window title
 * bar.
 */
package base;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's plain screens: a screen decides whether it shows the title bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * @return true to show the screen without its title bar (and so without an options menu)
     */
    protected abstract boolean isTitleHidden();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the subclass sets its content view.
        if (isTitleHidden()) {
            // The AppCompat form is used because the window decor of an AppCompatActivity is
            // managed by AppCompat.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }
}
