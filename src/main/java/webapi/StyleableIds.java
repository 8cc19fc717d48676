package webapi;

import com.cisco.webapi.R;

/**
 * The styleable attribute sets that the app's own preferences read.
 */
public final class StyleableIds {

    /**
     * Attributes of WebShortcutDialogPreference; index 0 is the slot number of the shortcut.
     */
    public static final int[] webShortcutPreferenceAttrs = R.styleable.WebShortcutDialogPreference;

    private StyleableIds() {
    }
}
