/*
 * Picks a device info provider by platform name and returns its rendered page; the first name also
 * chooses between DeviceInfo2 and DeviceInfo by a runtime platform check.
 */
package app.deviceinfo;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

public class PlatformInfo {

    public static String getPlatformInfo(String platform) {

        String deviceInfo = "";
        // Any other name falls through and returns "", and a null name throws NullPointerException
        // from the string switch.
        switch(platform){
            case "cisco":
                deviceInfo = WebAPIUtils.isCiscoPlatform()? DeviceInfo2.getInstance().getDeviceInfoPage() : DeviceInfo.getInstance().getDeviceInfoPage();
                break;
            case "spp":
                deviceInfo = SppDeviceInfo.getInstance().getDeviceInfoPage();
                break;
            case "versity":
                deviceInfo = DeviceInfoProvider.getInstance().getDeviceInfoPage();
                break;
        }
        return  deviceInfo;
    }
}
