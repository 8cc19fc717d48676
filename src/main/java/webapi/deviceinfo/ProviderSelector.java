package webapi.deviceinfo;

/**
 *  This class is for device provider selector
 */
public class ProviderSelector {
    /**
     *  It used for selecting provider for device
     * @param deviceType support for device type
     * @return Device information page of the selected provider, or empty string for an unknown type
     */
    public static String select(String deviceType) {

        String infoPage = "";
            // A null deviceType throws NullPointerException from the string switch; any unmatched
            // type falls to default and returns the empty string.
            switch(deviceType)
            {
                case "versity":
                    infoPage = DeviceInfoProvider.getInstance().getDeviceInfoPage();
                    break;
                case "cisco":
                    infoPage = CiscoDeviceInfoProvider.getInstance().getDeviceInfoPage();
                    break;
                case "spp":
                    infoPage = SppDeviceInfoProvider.getInstance().getDeviceInfoPage();
                    break;
                default:
                    break;

            }
        return infoPage;
    }
}
