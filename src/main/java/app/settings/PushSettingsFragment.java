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

/**
 * Push settings screen. Six setters copy stored values into their preferences, and only the volume
 * key is written back from onSettingChanged.
 */
public class PushSettingsFragment extends BaseSettingsFragment {

    /**
     * Fields hold Updater.EMPTY while unregistered. w0 swaps in live setters and B0 restores
     * EMPTY.
     */
    Updater pushUsernameSetter = Updater.EMPTY;
    Updater pushPasswordSetter = Updater.EMPTY;
    Updater pushPrioritySetter = Updater.EMPTY;
    Updater pushRootUrlSetter = Updater.EMPTY;
    Updater pushRingtoneEnableSetter = Updater.EMPTY;
    Updater pushVolumeSetter = Updater.EMPTY;

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);
        T1(R.xml.push_setting);
        H1(true);

        // All setters share one handler on the looper of the thread running w0.
        Handler handler = new Handler(Looper.myLooper());

        // A setter left over from an earlier w0 without a B0 is reused, not duplicated.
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
    public void B0() {

        // Setters are unregistered in the reverse order of registration. Each is unregistered
        // before its field is reset, and all before super.B0.
        pushVolumeSetter.unregister();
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

        super.B0();
    }

    @Override
    public boolean K0(MenuItem components) {
        // The home item starts SettingsActivity and consumes the event. Every other item goes to
        // super.
        if(components.getItemId()==android.R.id.home)
        {
            P1(new Intent(q(), SettingsActivity.class));
            return true;
        }
        return super.K0(components);
    }

    @Override
    public void onSettingChanged(String key, Object newValue) {

        // key must not be null. For the volume key newValue must not be null either, since it is
        // stored through toString. Changes to any other key are ignored here.
        if (key.equals( Y( R.string.webapi_volume ) )) {
            WebApiSettings.getInstance().setString( key, newValue.toString() );
        }
    }

    class PushUsernameSetter extends PreferenceUpdater {
        PushUsernameSetter() {
            super( R.string.web_api_push_username );
        }

        @Override
        public void update() {
            SlnkEditTextPreference pref =
                    (SlnkEditTextPreference) PushSettingsFragment.this.X1().a(getPreferenceKey());
            if (pref != null) {
                pref.c1(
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
                    (SlnkEditTextPreference) PushSettingsFragment.this.X1().a(getPreferenceKey());
            if (pref != null) {
                pref.c1(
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
                    (SlnkListPreference) PushSettingsFragment.this.X1().a(getPreferenceKey());
            if (pref != null) {

                int index = pref.Z0(
                        WebApiSettings.getInstance().getPushMessagePriority()
                );
                // A stored priority missing from the list values gives -1 and leaves the selection
                // unchanged.
                if (index != -1) {
                    pref.i1(index);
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
                    (SlnkEditTextPreference) PushSettingsFragment.this.X1().a(getPreferenceKey());
            if (pref != null) {
                pref.c1(
                        WebApiSettings.getInstance().getPushServerRootUrl() );
            }
        }
    }

    class RingtoneEnableSetter extends SwitchPreferenceUpdater {
        RingtoneEnableSetter() {
            super( R.string.push_notification_ringtone_enable );
        }

        @Override
        public void update() {
            SlnkSwitchPreference pref =
                    (SlnkSwitchPreference) PushSettingsFragment.this.X1().a(getPreferenceKey());
            if (pref != null) {
                pref.V0(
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
                    (SlnkSeekBarPreference) PushSettingsFragment.this.X1().a(getPreferenceKey());
            if (pref != null) {
                pref.e1(
                        WebApiSettings.getInstance().getWebapiVolume() );
            }
        }
    }
}
