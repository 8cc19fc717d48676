/*
 * Launches AlertMessageActivity through Robolectric with intents carrying the summary, title and
 * mode extras, and checks whether it shows a toast or an AlertDialog and whether it finishes. A
 * missing mode extra behaves as mode 1. Mode 3 is outside the handled modes, so the activity
 * finishes without showing anything.
 */
package com.welviro.slnkwebapi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A pushed alert shown as a toast (mode 1, the default) or as a dialog (mode 2).
 */
@RunWith(RobolectricTestRunner.class)
public class AlertMessageActivityTest {

    /**
     * setup runs create, start and resume, and idling then runs posted work such as showing the
     * toast before the test reads it.
     */
    private static AlertMessageActivity launch(Intent intent) {
        AlertMessageActivity activity = Robolectric.buildActivity(AlertMessageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Toast mode shows the message and closes; an unknown mode closes without showing it. */
    @Test
    public void toastModeShowsTheMessageAndFinishes() {
        AlertMessageActivity activity = launch(new Intent().putExtra("EXTRA_MESSAGE_SUMMARY", "Fire drill at 10"));
        assertEquals("Fire drill at 10", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Clears the toast from the first launch, so the null check below concerns only the mode-3
        // launch.
        ShadowToast.reset();
        activity = launch(new Intent().putExtra("EXTRA_MESSAGE_SUMMARY", "x").putExtra("EXTRA_MESSAGE_MODE", 3));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Dialog mode shows title and message until OK, which closes the screen. */
    @Test
    public void dialogModeShowsTheMessageUntilOk() {
        AlertMessageActivity activity = launch(new Intent().putExtra("EXTRA_MESSAGE_SUMMARY", "Evacuate")
                .putExtra("EXTRA_MESSAGE_TITLE", "Alert").putExtra("EXTRA_MESSAGE_MODE", 2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Evacuate", shadowOf(dialog).getMessage().toString());
        assertEquals("Alert", shadowOf(dialog).getTitle().toString());
        // While the dialog is up, the activity stays open.
        assertFalse(activity.isFinishing());

        // Clicking OK and idling dismisses the dialog and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
