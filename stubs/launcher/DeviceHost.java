/*
 * Work happens only on the loop's passes, about every 20 ms, so a requested start or stop takes
 * effect up to that long later; starts of other packages' services are only printed, never run.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import appurl.DisplayApp;
import appurl.ImdaSessionUuidService;
import callmanager.AuthenticationServer;
import logging.LoggingApp;
import phone.PhoneApp;
import phone.PhoneProvider;
import phone.PreferenceStores;
import phone.XsiExecuteService;
import ucmclient.CertificateSource;

/**
 * Stand-in for the device's part: Robolectric builds the Application named in the manifest
 * (with the device's settings written first, see ManagedSettings); this host then creates and
 * starts each service the app asks to start (and destroys it when it is stopped), runs the main
 * looper on the device's clock (which follows the real time, so that delayed work runs when it is
 * due), prints what it started and, as the status bar, the notifications (StatusBar).
 * Broadcasts the app sends to its own receivers and to the stand-ins of the other apps
 * (stubs/phone, stubs/ucmclient, stubs/appurl, stubs/logging) are delivered by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ManagedSettings.class, instrumentedPackages = "com.welviro.slnkwebapi.webapi")
public class DeviceHost {

    /** The other apps on the phone that stubs/ stands in for (the identity provider's are not there). */
    private static final String[] STAND_IN_PACKAGES = { "com.cisco.phone", "com.cisco.appurl", "com.cisco.ucmclient",
            "com.cisco.emergency", "com.cisco.logging", "com.cisco.sysupdater" };

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private int passes;
    private final Set<Integer> listening = new HashSet<>();
    private final StatusBar statusBar = new StatusBar();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started application " + app.getClass().getName());
        while (true) {
            Device.tick();
            Device.announceNetwork(app);
            shadowOf(Looper.getMainLooper()).idle();
            DisplayApp.take(app);
            statusBar.take(app);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(app, intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stop(intent.getComponent());
            }
            for (String name : services.keySet().toArray(new String[0])) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stop(new ComponentName(app, name));
                }
            }
            if (++passes % 250 == 0) {
                reportListeners();
            }
            Thread.sleep(20);
        }
    }

    /** Prints each of the app's listeners (5123 http, 5124 https) when it opens or closes. */
    private void reportListeners() {
        for (int port : new int[] { 5123, 5124 }) {
            boolean open;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                open = true;
            } catch (IOException e) {
                open = false;
            }
            if (open != listening.contains(port)) {
                String scheme = port == 5123 ? "http" : "https";
                System.out.println((open ? "listening on " : "closed ") + scheme + "://127.0.0.1:" + port);
                if (open) {
                    listening.add(port);
                } else {
                    listening.remove(port);
                }
            }
        }
    }

    /**
     * Installs the other apps' stand-ins, as they are on the phone before the app starts, and starts the call
     * manager's authentication URL.
     */
    static void installOtherApps(Application app) {
        for (String name : STAND_IN_PACKAGES) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionName = "stand-in";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        PhoneProvider.install();
        PreferenceStores.install();
        XsiExecuteService.install(app);
        ImdaSessionUuidService.install(app);
        PhoneApp.install(app);
        CertificateSource.install(app);
        LoggingApp.install(app);
        try {
            AuthenticationServer.start(AuthenticationServer.PORT);
        } catch (IOException e) {
            System.out.println("[callmanager] authentication URL not started: " + e);
        }
    }

    /** A stopped service is destroyed; the next start creates it anew. */
    private void stop(ComponentName component) {
        // The service is destroyed even while components are bound to it, whereas Android keeps a
        // bound service alive until its last client unbinds.
        ServiceController<? extends Service> controller = component == null ? null : services.remove(component.getClassName());
        if (controller != null) {
            controller.destroy();
            System.out.println("stopped service " + component.getClassName());
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Application app, Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            boolean standIn = component != null && Arrays.asList(STAND_IN_PACKAGES).contains(component.getPackageName());
            System.out.println((standIn ? "stand-in service (served by its binder): " : "not started (no such service here): ")
                    + intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            controller = Robolectric.buildService(type, intent).create();
            services.put(component.getClassName(), controller);
            // onBind runs once at creation with the start intent, and its binder serves every
            // later bind, so a service the app binds but never starts is never created, unlike on
            // Android, where BIND_AUTO_CREATE creates it.
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, binder);
            }
            System.out.println("started service " + component.getClassName());
        }
        // startId counts across all services, whereas Android numbers each service's starts
        // separately; flags are always 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
