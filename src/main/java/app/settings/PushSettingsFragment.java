/*
 * Keeps the push settings screen in step with the stored web API push values. onCreate inflates
 * the preferences, enables the options menu and registers six inner setters on one handler, and
 * onDestroy unregisters them in reverse order. Each setter's update reads one value from the
 * WebApiSettings singleton and writes it into the preference with the matching key. The home menu
 * item opens SettingsActivity, and onSettingChanged writes only the volume key back to storage.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SlnkEditTextPreference;
import com.welviro.preferenceui.SlnkListPreference;
import com.welviro.preferenceui.SlnkSeekBarPreference;
import com.welviro.preferenceui.SlnkSwitchPreference;
import com.welviro.slnkwebapi.settings.SettingsActivity;

import app.preference.BaseSettingsFragment;
import webapi.WebApiSettings;

public class PushSettingsFragment extends BaseSettingsFragment {

    /**
     * Fields hold Updater.EMPTY while unregistered. onCreate swaps in live setters and onDestroy
     * restores EMPTY.
     */
    Updater pushUsernameSetter = Updater.EMPTY;
    Updater pushPasswordSetter = Updater.EMPTY;
    Updater pushPrioritySetter = Updater.EMPTY;
    Updater pushRootUrlSetter = Updater.EMPTY;
    Updater pushRingtoneEnableSetter = Updater.EMPTY;
    Updater pushVolumeSetter = Updater.EMPTY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_setting);
        // Without this call the fragment would not receive onOptionsItemSelected for the home
        // item.
        setHasOptionsMenu(true);

        // All setters share one handler on the looper of the thread running onCreate.
        Handler handler = new Handler(Looper.myLooper());

        // A setter left over from an earlier onCreate without an onDestroy is reused, not duplicated.
        if (pushUsernameSetter == Updater.EMPTY) {
            pushUsernameSetter = new PushUsernameSetter();
        }
        pushUsernameSetter.register( handler );

        if (pushPasswordSetter == Updater.EMPTY) {
            pushPasswordSetter = new PushPasswordSetter();
        }
        pushPasswordSetter.register( handler );

        if (pushPrioritySetter == Updater.EMPTY) {
            pushPrioritySetter = new PrioritySetter();
        }
        pushPrioritySetter.register( handler );

        if (pushRootUrlSetter == Updater.EMPTY) {
            pushRootUrlSetter = new RootUrlSetter();
        }
        pushRootUrlSetter.register( handler );

        if (pushRingtoneEnableSetter == Updater.EMPTY) {
            pushRingtoneEnableSetter = new RingtoneEnableSetter();
        }
        pushRingtoneEnableSetter.register( handler );

        if (pushVolumeSetter == Updater.EMPTY) {
            pushVolumeSetter = new VolumeSetter();
        }
        pushVolumeSetter.register( handler );
    }

    @Override
    public void onDestroy() {

        // Setters are unregistered in the reverse order of registration. Each is unregistered
        // before its field is reset, and all before super.onDestroy.
        pushVolumeSetter.unregister();
        // Back to EMPTY so the next onCreate creates a new VolumeSetter instead of reusing this
        // one.
        pushVolumeSetter = Updater.EMPTY;

        pushRingtoneEnableSetter.unregister();
        pushRingtoneEnableSetter = Updater.EMPTY;

        pushRootUrlSetter.unregister();
        pushRootUrlSetter = Updater.EMPTY;

        pushPrioritySetter.unregister();
        pushPrioritySetter = Updater.EMPTY;

        pushPasswordSetter.unregister();
        pushPasswordSetter = Updater.EMPTY;

        pushUsernameSetter.unregister();
        pushUsernameSetter = Updater.EMPTY;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item starts SettingsActivity with a new intent rather than popping the
        // back stack, and returning true marks the item as handled. Any other item goes to the
        // superclass.
        if(item.getItemId()==android.R.id.home)
        {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSettingChanged(String key, Object newValue) {

        // Only the volume key is written, as the string form of the new value: a seek bar value of
        // 7 is stored as "7". Every other key is ignored here. A null key throws
        // NullPointerException at equals, and so does a null value for the volume key.
        if (key.equals( getString( R.string.webapi_volume ) )) {
            WebApiSettings.getInstance().setString( key, newValue.toString() );
        }
    }

    /**
     * Each setter hands a string resource id to its base class and looks its preference up by the
     * key returned from getPreferenceKey. A preference of another type under that key makes the
     * cast throw ClassCastException, and a missing one makes update do nothing.
     */
    class PushUsernameSetter extends PreferenceUpdater {
        PushUsernameSetter() {
            super( R.string.web_api_push_username );
        }

        @Override
        public void update() {
            SlnkEditTextPreference pref =
                    (SlnkEditTextPreference) PushSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                pref.setText(
                        WebApiSettings.getInstance().getWebApiPushUsername() );
            }
        }
    }

    class PushPasswordSetter extends PreferenceUpdater {
        PushPasswordSetter() {
            super( R.string.web_api_push_password );
        }

        @Override
        public void update() {
            SlnkEditTextPreference pref =
                    (SlnkEditTextPreference) PushSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                pref.setText(
                        WebApiSettings.getInstance().getWebApiPushPassword() );
            }
        }
    }

    class PrioritySetter extends PreferenceUpdater {
        PrioritySetter() {
            super( R.string.push_message_priority );
        }

        @Override
        public void update() {
            SlnkListPreference pref =
                    (SlnkListPreference) PushSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {

                // findIndexOfValue returns -1 when the stored priority is none of the list's entry
                // values, and then the current selection stays as it is.
                int index = pref.findIndexOfValue(
                        WebApiSettings.getInstance().getPushMessagePriority()
                );
                if (index != -1) {
                    pref.setValueIndex(index);
                }
            }
        }
    }

    class RootUrlSetter extends PreferenceUpdater {
        RootUrlSetter() {
            super( R.string.push_server_root_url );
        }

        @Override
        public void update() {
            SlnkEditTextPreference pref =
                    (SlnkEditTextPreference) PushSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                pref.setText(
                        WebApiSettings.getInstance().getPushServerRootUrl() );
            }
        }
    }

    /**
     * Unlike the other setters, this one extends SwitchPreferenceUpdater and drives a
     * SlnkSwitchPreference, setting its checked state from the stored ringtone flag.
     */
    class RingtoneEnableSetter extends SwitchPreferenceUpdater {
        RingtoneEnableSetter() {
            super( R.string.push_notification_ringtone_enable );
        }

        @Override
        public void update() {
            SlnkSwitchPreference pref =
                    (SlnkSwitchPreference) PushSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                pref.setChecked(
                        WebApiSettings.getInstance().isPushRingtoneEnabled() );
            }
        }
    }

    class VolumeSetter extends PreferenceUpdater {
        VolumeSetter() {
            super( R.string.webapi_volume );
        }

        @Override
        public void update() {
            SlnkSeekBarPreference pref =
                    (SlnkSeekBarPreference) PushSettingsFragment.this.getPreferenceManager().findPreference(getPreferenceKey());
            if (pref != null) {
                // The seek bar position is read from getWebapiVolume. Changes to it go back
                // through onSettingChanged as a string under the webapi_volume key.
                pref.setValue(
                        WebApiSettings.getInstance().getWebapiVolume() );
            }
        }
    }
}
