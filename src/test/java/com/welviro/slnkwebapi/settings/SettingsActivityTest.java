/*
 * Drives SettingsActivity the way a user does. Clicking an entry swaps a sub-screen into the
 * fragment container, dialogs are read back through ShadowDialog, and the toolbar title is checked
 * on each screen. Helpers idle the main looper before they read the current fragment or the latest
 * dialog, because fragment commits and dialog shows are posted. Tests write the shared store or
 * WebApiSettings before start, since screens read the store when they are built. They write it
 * again afterwards to check that visible preferences follow the store through change
 * notifications.
 */
package com.welviro.slnkwebapi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SettingsProvider;
import com.welviro.preferenceui.SlnkEditTextPreference;
import com.welviro.preferenceui.SlnkListPreference;
import com.welviro.preferenceui.SlnkSeekBarPreference;
import com.welviro.preferenceui.SlnkSwitchPreference;

import app.push.PushEventState;
import app.settings.PushSettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import webapi.WebApiSettings;

/**
 * The settings screens, driven through SettingsActivity as a user does: the main screen and its
 * four sub-screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);
    /**
     * Kept so tests can drive lifecycle steps such as pause after setup.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void launch() {
        // Clears slots 1 to 3 of shortcuts and event targets, so values written by other tests
        // don't show up in these screens.
        for (int i = 1; i <= 3; i++) {
            settings.putString("web_app_shortcut_" + i, null);
            settings.putString("web_app_uri_" + i, null);
            settings.putString("web_api_event_label_" + i, null);
            settings.putString("web_api_event_url_" + i, null);
        }
    }

    private void start() {
        // setup brings the activity to resumed, and the idle lets the posted fragment transaction
        // commit the main screen.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so a fragment swapped in by a click is committed before the container is read.
     */
    private PreferenceFragmentCompat screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_toolbar_fragment_content);
    }

    /**
     * Clicks the entry with this key on the current screen and returns the screen it opened; a
     * missing key fails with an exception.
     */
    private PreferenceFragmentCompat open(String key) {
        screen().findPreference(key).performClick();
        return screen();
    }

    private CharSequence title() {
        return ((Toolbar) activity.findViewById(R.id.setting_activity_toolbar)).getTitle();
    }

    /**
     * Idles so a dialog shown through a post is already the latest one ShadowDialog returns.
     */
    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The enable switch writes the settings store, and the store tells the observers of the key. */
    @Test
    public void switchWritesTheStoreWhichNotifiesItsUri() {
        // Stored true before start, so the switch starts checked and one click turns it off.
        settings.putBoolean("web_api_enable_disable", true);
        start();
        List<Uri> notified = new ArrayList<>();
        // The observer watches only the key's own boolean URI, with notifyForDescendants false.
        app.getContentResolver().registerContentObserver(settings.buildUri("boolean", "web_api_enable_disable"), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        notified.add(uri);
                    }
                });
        SlnkSwitchPreference enable = screen().findPreference("web_api_enable_disable");
        assertTrue(enable.isChecked());

        enable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean("web_api_enable_disable"));
        // The first notification carries that exact URI, which shows the store notifies per key.
        assertEquals(settings.buildUri("boolean", "web_api_enable_disable"), notified.get(0));
    }

    /** The main screen follows the store: switches, format list and the running label; web access stays locked. */
    @Test
    public void mainScreenFollowsTheStore() {
        settings.putBoolean("web_api_running", false);
        settings.putBoolean("web_api_webaccess_enable", false);
        settings.putString("web_api_format_type", "XML");
        start();
        PreferenceFragmentCompat main = screen();
        // Web access stays disabled here whatever the store holds.
        assertFalse(main.findPreference("web_api_webaccess_enable").isEnabled());
        // With web_api_running false, the status label is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.lbl_web_api_status).getVisibility());

        settings.putBoolean("web_api_webaccess_enable", true);
        settings.putString("web_api_format_type", "JSON");
        settings.putBoolean("web_api_running", true);
        // Idling delivers the store's change notifications to the screen's observers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SlnkSwitchPreference) main.findPreference("web_api_webaccess_enable")).isChecked());
        assertEquals("JSON", ((SlnkListPreference) main.findPreference("web_api_format_type")).getValue());
        TextView status = activity.findViewById(R.id.lbl_web_api_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(app.getString(R.string.webapi_is_running), status.getText().toString());
        // Resets keys that launch doesn't clear, so other tests don't start with them on.
        settings.putBoolean("web_api_webaccess_enable", false);
        settings.putBoolean("web_api_running", false);
    }

    /** The main screen's menu opens the about page. */
    @Test
    public void mainMenuOpensAbout() {
        start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
        assertEquals(new ComponentName(app, About.class), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /** The push screen opens over the main one, stores what is typed, follows the store, and Back returns. */
    @Test
    public void pushScreenStoresAndFollowsTheSettings() {
        start();
        PreferenceFragmentCompat push = open("key_push_setting");
        assertTrue(push instanceof PushSettingsFragment);
        assertEquals(app.getString(R.string.title_push_setting), title().toString());
        // The sub-screen turns on the up arrow, which is tested as a bit of the display options.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        SlnkEditTextPreference user = push.findPreference("web_api_push_username");
        user.setText("alice");
        // setText writes through to the store, and WebApiSettings reads it back at once, with no
        // idle.
        assertEquals("alice", WebApiSettings.getInstance().getWebApiPushUsername());
        SlnkSeekBarPreference volume = push.findPreference("webapi_volume_string");
        // The seek bar's key webapi_volume_string differs from the stored key webapi_volume, so
        // the preference maps one onto the other.
        volume.setValue(42);
        assertEquals(Integer.valueOf(42), WebApiSettings.getInstance().getWebapiVolume());
        assertEquals(42, settings.getInt("webapi_volume"));

        // A write made outside the screen reaches the preference only after the looper delivers
        // the change.
        settings.putString("web_api_push_username", "bob");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob", user.getText());

        // Back pops the sub-screen, which brings back the main fragment and its title.
        activity.onBackPressed();
        assertTrue(screen() instanceof WebApiSettingsFragment);
        assertEquals(app.getString(R.string.web_api_settings), title().toString());
    }

    /** The respond URL can be edited only while the respond method is "URL", chosen here or stored elsewhere. */
    @Test
    public void pollingScreenEnablesTheRespondUrlOnlyForTheUrlMethod() {
        // Stored as "Response" before start, so the URL entry begins disabled.
        settings.putString("polling_respond_method", "Response");
        start();
        PreferenceFragmentCompat polling = open("key_phone_state_polling");
        Preference url = polling.findPreference("polling_url_to_respond");
        assertFalse(url.isEnabled());

        SlnkListPreference method = polling.findPreference("polling_respond_method");
        // Does what a user's pick does: the change listener runs first, and the value is set only
        // if it accepts.
        if (method.callChangeListener("URL")) {
            method.setValue("URL");
        }
        assertTrue(url.isEnabled());
        assertEquals("URL", WebApiSettings.getInstance().getPollingRespondMethod());

        // An outside write back to "Response" must update both the list and the URL entry's
        // enabled state.
        settings.putString("polling_respond_method", "Response");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Response", method.getValue());
        assertFalse(url.isEnabled());
    }

    /** The shortcut dialog stores label and URL of its slot; the entry then shows them. */
    @Test
    public void shortcutDialogSavesTheShortcut() {
        start();
        PreferenceFragmentCompat shortcuts = open("key_web_application_shortcut");
        WebShortcutDialogPreference first = shortcuts.findPreference("web_app_shortcut_1");
        first.performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.web_shortcut_title)).setText("Intranet");
        ((EditText) dialog.findViewById(R.id.web_shortcut_url)).setText("http://127.0.0.1/intranet");
        // The positive button checks and saves the input; the idle lets the dismissal finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("Intranet", WebApiSettings.getInstance().getWebShortcutLabel(1));
        assertEquals("http://127.0.0.1/intranet", WebApiSettings.getInstance().getWebShortcutUri(1));
        // The entry's title and summary switch to the saved label and URL.
        assertEquals("Intranet", first.getTitle().toString());
        assertEquals("http://127.0.0.1/intranet", first.getSummary().toString());
    }

    /** What the shortcut dialog stores is trimmed as its checks are: blank fields clear the slot. */
    @Test
    public void shortcutDialogStoresTrimmedText() {
        start();
        WebShortcutDialogPreference first = open("key_web_application_shortcut").findPreference("web_app_shortcut_1");
        first.performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.web_shortcut_title)).setText(" Intranet ");
        ((EditText) dialog.findViewById(R.id.web_shortcut_url)).setText(" http://127.0.0.1/intranet ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Stored values lose their surrounding spaces.
        assertEquals("Intranet", WebApiSettings.getInstance().getWebShortcutLabel(1));
        assertEquals("http://127.0.0.1/intranet", WebApiSettings.getInstance().getWebShortcutUri(1));

        // Reopens the same slot; dialog() now returns the new dialog, not the closed one.
        first.performClick();
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.web_shortcut_title)).setText("  ");
        ((EditText) dialog.findViewById(R.id.web_shortcut_url)).setText(" ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Whitespace-only fields trim to empty, which counts as two empty fields. The slot is
        // cleared and the title falls back to "Shortcut 1".
        assertTrue(WebApiSettings.getInstance().getWebShortcutLabel(1).isEmpty());
        assertEquals("Shortcut 1", first.getTitle().toString());
    }

    /** Half a shortcut or a URL that is not http/https/ftp keeps the dialog open and stores nothing; two empty fields clear the slot. */
    @Test
    public void shortcutDialogRefusesIncompleteInput() {
        // Slot 2 holds an old shortcut, so a refused save can be seen to leave its URL unchanged.
        settings.putString("web_app_shortcut_2", "Old");
        settings.putString("web_app_uri_2", "http://127.0.0.1/old");
        start();
        open("key_web_application_shortcut").findPreference("web_app_shortcut_2").performClick();
        AlertDialog dialog = dialog();
        EditText label = dialog.findViewById(R.id.web_shortcut_title);
        EditText url = dialog.findViewById(R.id.web_shortcut_url);
        assertEquals("Old", label.getText().toString());

        // A label with an empty URL is refused, and the URL error is shown.
        url.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorMessageTextView).getVisibility());
        // A scheme other than http, https or ftp is refused in the same way.
        url.setText("mailto:someone");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorMessageTextView).getVisibility());
        // A valid URL with an empty label shows the title error instead.
        label.setText("");
        url.setText("http://127.0.0.1/new");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorMessageTitleView).getVisibility());
        assertTrue(dialog.isShowing());
        assertEquals("http://127.0.0.1/old", WebApiSettings.getInstance().getWebShortcutUri(2));

        // Both fields are now empty, so the save clears the slot and closes the dialog.
        url.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(WebApiSettings.getInstance().getWebShortcutLabel(2).isEmpty());
    }

    /** A shortcut entry follows its slot in the store; an emptied slot shows the placeholder texts. */
    @Test
    public void shortcutEntryFollowsTheStore() {
        start();
        Preference third = open("key_web_application_shortcut").findPreference("web_app_shortcut_3");
        // An empty slot shows the numbered placeholder title.
        assertEquals("Shortcut 3", third.getTitle().toString());

        settings.putString("web_app_shortcut_3", "Wiki");
        settings.putString("web_app_uri_3", "http://127.0.0.1/wiki");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wiki", third.getTitle().toString());
        assertEquals("http://127.0.0.1/wiki", third.getSummary().toString());

        // Clearing only the URL brings back the placeholder summary.
        settings.putString("web_app_uri_3", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.lbl_shortcut_url), third.getSummary().toString());
    }

    /** The add entry's dialog puts a new event on the screen; leaving the screen stores it. */
    @Test
    public void telephonyEventScreenAddsAnEvent() {
        start();
        PreferenceFragmentCompat events = open("key_telephone_event_notification");
        events.findPreference("key_notification_add").performClick();
        AlertDialog dialog = dialog();
        // The negative button deletes an event, so it is disabled while a new one is added.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.notification_url_title_edittext)).setText("Monitor");
        ((EditText) dialog.findViewById(R.id.notification_url_edittext)).setText("http://127.0.0.1/events");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // The first event on an empty screen gets key key_device_event_1.
        Preference added = events.findPreference("key_device_event_1");
        assertEquals("Monitor", added.getTitle().toString());
        assertEquals("http://127.0.0.1/events", added.getSummary().toString());

        // The list is written to the store when the screen leaves, and pause triggers that write.
        controller.pause();
        ArrayList<PushEventState> stored = WebApiSettings.getInstance().getNotificationUrlList();
        assertEquals(1, stored.size());
        assertEquals("Monitor", stored.get(0).getIdentity());
        assertEquals("http://127.0.0.1/events", stored.get(0).getUrl());
    }

    /** Delete asks first; on yes the event leaves the screen and the store. */
    @Test
    public void telephonyEventDeleteAsksAndRemoves() {
        PushEventState old = new PushEventState();
        old.setIdentity("Old");
        old.setUrl("http://127.0.0.1/old");
        ArrayList<PushEventState> list = new ArrayList<>();
        list.add(old);
        // Stored before start, so the screen builds key_device_event_1 from it.
        WebApiSettings.getInstance().setNotificationUrlList(list);
        start();
        PreferenceFragmentCompat events = open("key_telephone_event_notification");
        events.findPreference("key_device_event_1").performClick();
        AlertDialog dialog = dialog();
        assertEquals("Old", ((EditText) dialog.findViewById(R.id.notification_url_title_edittext)).getText().toString());

        // The negative button deletes, but only after a second dialog whose positive button
        // confirms.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog confirm = dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The edit dialog closes along with the confirmation.
        assertFalse(dialog.isShowing());
        assertNull(events.findPreference("key_device_event_1"));
        assertTrue(WebApiSettings.getInstance().getNotificationUrlList().isEmpty());
    }

    /** An event added after an earlier one was deleted gets a key of its own. */
    @Test
    public void telephonyEventAddedAfterADeleteHasItsOwnKey() {
        ArrayList<PushEventState> list = new ArrayList<>();
        for (String name : new String[] { "One", "Two" }) {
            PushEventState event = new PushEventState();
            event.setIdentity(name);
            event.setUrl("http://127.0.0.1/" + name);
            list.add(event);
        }
        WebApiSettings.getInstance().setNotificationUrlList(list);
        start();
        PreferenceFragmentCompat events = open("key_telephone_event_notification");
        // Deletes "One"; "Two" stays on screen under key_device_event_2.
        events.findPreference("key_device_event_1").performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        events.findPreference("key_notification_add").performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.notification_url_title_edittext)).setText("Three");
        ((EditText) dialog.findViewById(R.id.notification_url_edittext)).setText("http://127.0.0.1/Three");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Two", events.findPreference("key_device_event_2").getTitle().toString());
        // The new event takes key 3. Numbering by list size would give it 2, which clashes with
        // "Two".
        assertEquals("Three", events.findPreference("key_device_event_3").getTitle().toString());
    }
}
