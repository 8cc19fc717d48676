/*
 * Picks which page builder produces the info page for a device code; any other code yields an
 * empty string.
 */
package app.deviceinfo2;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

public class DeviceInfoPages {

    public static String getInfoPage(String deviceCode) {
        return switch (deviceCode) {
            case "spp" -> DeviceInfoPage.getInstance().getDeviceInfoPage();
            case "versity" -> BaseDeviceInfo.getInstance().getDeviceInfoPage();
            // For "cisco", WebAPIUtils.isAccountMode chooses between two builders.
            case "cisco" -> (WebAPIUtils.isAccountMode()
                    ? AccountInfoPage.getInstance().getDeviceInfoPage()
                    : LineDeviceInfo.getInstance().getDeviceInfoPage());
            default -> "";
        };
    }
}
