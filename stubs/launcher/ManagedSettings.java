package launcher;

import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the phone before the app starts: it sets up the device (Device), installs the other
 * apps' stand-ins (DeviceHost.installOtherApps) and, as the phone's management would, writes the
 * device's settings from stubs/device-settings.properties (or the file named by -Ddevice.settings)
 * into the app's settings store. A value "true"/"false" is stored as a boolean, a whole number as an
 * int, anything else as text.
 */
@Implements(WebAPI.class)
public class ManagedSettings extends ShadowApplication {

    @RealObject
    private WebAPI app;

    @Implementation
    protected void onCreate() {
        Device.setUp(app);
        write(app);
        DeviceHost.installOtherApps(app);
        reflector(WebAPIReflector.class, app).onCreate();
    }

    static void write(WebAPI app) {
        Properties settings = read(System.getProperty("device.settings", "stubs/device-settings.properties"));
        SettingsProvider store = SettingsProvider.getInstance(app);
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key).trim();
            if (value.equals("true") || value.equals("false")) {
                store.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                store.putInt(key, Integer.parseInt(value));
            } else {
                store.putString(key, value);
            }
        }
        System.out.println("device settings written: " + settings.stringPropertyNames());
    }

    static Properties read(String path) {
        Properties values = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            values.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        return values;
    }

    @ForType(WebAPI.class)
    interface WebAPIReflector {
        @Direct
        void onCreate();
    }
}
