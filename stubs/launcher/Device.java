/*
 * Every value comes from one properties file read at setUp and stays fixed while the app runs, so
 * the Wi-Fi details never change and the traffic totals never grow.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import keystore.AndroidKeyStore;

/**
 * Stand-in for the device itself, set up before the app starts from stubs/device.properties (or the
 * file named by -Ddevice): its clock at the real time (the launcher keeps it in step, see tick), its
 * serial number and system properties, its keystore (keystore.AndroidKeyStore), its Wi-Fi
 * connection (DHCP and connection info, the link's address and prefix; network callbacks hear that
 * it is available) and the Wi-Fi traffic summary of its network statistics service "netstats".
 */
class Device {

    private static Network wifiNetwork;
    private static final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();

    private final Properties values;

    private Device(Properties values) {
        this.values = values;
    }

    static void setUp(Application app) {
        tick();
        Device device = new Device(ManagedSettings.read(System.getProperty("device", "stubs/device.properties")));
        device.identity();
        device.wifi(app);
        Security.addProvider(new AndroidKeyStore());
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class,
                ReflectionHelpers.createDelegatingProxy(INetworkStatsService.class, device.new Statistics()));
        System.out.println("device: serial " + device.values.getProperty("serial") + ", Wi-Fi "
                + device.values.getProperty("wifi.address") + " on " + device.values.getProperty("wifi.ssid"));
    }

    /** Moves the device's clock on to the real time (it never goes back). */
    static void tick() {
        // The device clock stands still between calls and jumps forward at each one, whereas a
        // device clock runs by itself.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Tells each network callback that the app registered that the Wi-Fi network is available. */
    static void announceNetwork(Application app) {
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Each callback hears onAvailable once, when the launcher's loop reaches it, not right
            // at registration as on Android.
            if (told.add(callback)) {
                callback.onAvailable(wifiNetwork);
            }
        }
    }

    private void identity() {
        for (String key : values.stringPropertyNames()) {
            if (key.equals("serial")) {
                ShadowBuild.setSerial(values.getProperty(key));
            } else if (!key.startsWith("wifi.")) {
                ShadowSystemProperties.override(key, values.getProperty(key));
            }
        }
    }

    private void wifi(Application app) {
        String[] address = values.getProperty("wifi.address").split("/");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = toInt(address[0]);
        dhcp.netmask = Integer.reverseBytes(-1 << (32 - Integer.parseInt(address[1])));
        dhcp.gateway = toInt(values.getProperty("wifi.gateway"));
        dhcp.dns1 = toInt(values.getProperty("wifi.dns1"));
        dhcp.dns2 = toInt(values.getProperty("wifi.dns2"));
        dhcp.serverAddress = toInt(values.getProperty("wifi.dhcp_server"));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(inet(address[0]));
        shadowOf(info).setMacAddress(values.getProperty("ro.vendor.slnk.wifimac"));
        shadowOf(info).setSSID(values.getProperty("wifi.ssid"));
        shadowOf(info).setBSSID(values.getProperty("wifi.bssid"));
        shadowOf(info).setFrequency(Integer.parseInt(values.getProperty("wifi.frequency")));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(values.getProperty("wifi.address")));
        for (Network network : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                shadowOf(connectivity).setLinkProperties(network, link);
                wifiNetwork = network;
            }
        }
    }

    /** An IPv4 address as DhcpInfo holds it: the first byte lowest. */
    private static int toInt(String address) {
        byte[] bytes = inet(address).getAddress();
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
    }

    private static InetAddress inet(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an address: " + address, e);
        }
    }

    /** The network statistics service: what the Wi-Fi interface has carried. */
    public class Statistics {
        public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
            return ReflectionHelpers.createDelegatingProxy(INetworkStatsSession.class, this);
        }

        /**
         * The template and time window are ignored, so every query gets the same totals from the
         * file, whereas the platform service counts only the traffic in the window asked for.
         */
        public NetworkStats getDeviceSummaryForNetwork(NetworkTemplate template, long start, long end) {
            return new NetworkStats(end, 1).insertEntry("wlan0", NetworkStats.UID_ALL, NetworkStats.SET_ALL,
                    NetworkStats.TAG_NONE, number("wifi.rx_bytes"), number("wifi.rx_packets"),
                    number("wifi.tx_bytes"), number("wifi.tx_packets"), 0);
        }

        public void close() {
        }

        private long number(String key) {
            return Long.parseLong(values.getProperty(key));
        }
    }
}
