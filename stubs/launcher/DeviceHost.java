package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Stand-in for the device's part: Robolectric builds the Application named in the manifest
 * (with the device's settings written first, see ManagedSettings); this host then creates and
 * starts each service the app asks to start, runs the main looper and prints what it started.
 * Broadcasts the app sends to its own receivers are delivered by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ManagedSettings.class, instrumentedPackages = "com.welviro.slnkwebapi.webapi")
public class DeviceHost {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started application " + app.getClass().getName());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(app, intent);
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Application app, Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            System.out.println("not started (no such service here): " + intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            controller = Robolectric.buildService(type, intent).create();
            services.put(component.getClassName(), controller);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
            System.out.println("started service " + component.getClassName());
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
