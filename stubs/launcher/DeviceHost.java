package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import appurl.DisplayApp;
import appurl.ImdaSessionUuidService;
import phone.PhoneApp;
import phone.PhoneProvider;
import phone.PreferenceStores;
import phone.XsiExecuteService;
import ucmclient.CertificateSource;

/**
 * Stand-in for the device's part: Robolectric builds the Application named in the manifest
 * (with the device's settings written first, see ManagedSettings); this host then creates and
 * starts each service the app asks to start, runs the main looper and prints what it started.
 * Broadcasts the app sends to its own receivers are delivered by Robolectric. The stand-ins of
 * the other apps (stubs/phone, stubs/ucmclient, stubs/appurl) are installed first; the broadcasts
 * the app sent them while it was being created reach them then.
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
        List<Intent> early = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        PhoneProvider.install();
        PreferenceStores.install();
        XsiExecuteService.install(app);
        ImdaSessionUuidService.install(app);
        List<BroadcastReceiver> standIns = Arrays.asList(PhoneApp.install(app), CertificateSource.install(app));
        for (Intent intent : early) {
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
                if (standIns.contains(receiver)) {
                    receiver.onReceive(app, intent);
                }
            }
        }
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            DisplayApp.take(app);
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
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, binder);
            }
            System.out.println("started service " + component.getClassName());
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
