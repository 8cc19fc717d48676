/*
 * Maps a page key to one of three singleton info pages and returns that page's HTML. An unknown
 * key gives an empty string, and a null key throws NullPointerException from the string switch.
 */
package app.netinfo;

public class NetworkInfoFacade {
    public static String getInfo(String key) {
        String val = null;
        switch(key) {
            case "versity":
                val = BaseNetworkInfo.getInstance().getInfoPage();
                break;
            case "cisco":
                val = CallControlNetworkInfo.getCallControlInstance().getInfoPage();
                break;
            case "spp":
                val = SppNetworkInfo.getSppInstance().getInfoPage();
                break;
            default:
                val = "";
        }

        return val;
    }
}
