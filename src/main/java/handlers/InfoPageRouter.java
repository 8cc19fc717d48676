/*
 * Writes one of several information pages into an HTTP response, chosen by an InfoType value. Each
 * named case sets status 200 and writes a body from a page provider, most of them given the flavor
 * string fixed at construction. The WEBEXSTATUS case sends XML only when status output is enabled,
 * and the error page asset otherwise. After the switch, no-cache headers are set whatever the
 * type.
 */
package handlers;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;

import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;

import app.deviceinfo.PlatformInfo;
import app.deviceinfo2.DeviceInfoPages;
import app.netinfo.NetworkInfoFacade;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import webapi.deviceinfo.ProviderSelector;

public class InfoPageRouter {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance.
     */
    private static volatile InfoPageRouter instance = null;
    private final String logTag = "WebAPI";
    /**
     * Flavor passed to the page providers, set once from getFlavor in the constructor.
     */
    String flavor;

    public InfoPageRouter() {
        this.flavor = getFlavor();
    }

    public static InfoPageRouter getInstance() {
        if (instance == null) {
            synchronized (InfoPageRouter.class) {
                if (instance == null) {
                    instance = new InfoPageRouter();
                }
            }
        }
        return instance;
    }

    /**
     * The caller supplies the response; the three cache headers set after the switch make browsers
     * fetch the page again on each visit.
     */
    void writePage(InfoType type, ClassicHttpResponse response) {
        switch (type) {
            case DEVICE:
                response.setCode(HttpURLConnection.HTTP_OK);
                WebAPIUtils.writeBody(response, PlatformInfo.getPlatformInfo(this.flavor));
                break;
            case NETWORK:
                response.setCode(HttpURLConnection.HTTP_OK);
                WebAPIUtils.writeBody(response, NetworkInfoFacade.getInfo(this.flavor));
                break;
            case REGISTRATION:
                response.setCode(HttpURLConnection.HTTP_OK);
                WebAPIUtils.writeBody(response, DeviceInfoPages.getInfoPage(this.flavor));
                break;
            case LOGS:
                response.setCode(HttpURLConnection.HTTP_OK);
                WebAPIUtils.writeBody(response, DeviceInfoPage.getInstance().getDeviceLogsPage());
                break;
            case STATS:
                response.setCode(HttpURLConnection.HTTP_OK);
                WebAPIUtils.writeBody(response, ProviderSelector.select(this.flavor));
                break;
            case WEBEXSTATUS:
                response.setCode(HttpURLConnection.HTTP_OK);
                // When enabled, the body is the status XML sent with an XML content type.
                if (WebAPIUtils.isStatusEnabled()) {
                    response.addHeader("Content-Type", ContentType.TEXT_XML);
                    WebAPIUtils.writeBody(response, WebApiUtils.getInstance().getStatusXml());
                    break;
                } else {
                    // When status output is disabled, the error page asset is served as HTML under
                    // the 200 already set.
                    WebApiUtils.getInstance().writeAssetResponse(response, "html/error.html", ContentType.TEXT_HTML);
                    break;
                }
            default:
                break;
        }
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
    }

    /**
     * Returns a fixed flavor and logs it.
     */
    private String getFlavor() {
        String flavor = "cisco";
        LogUtil.logDebug(this.logTag, tag, "getFlavor", ":" + flavor);
        return flavor;
    }

    /**
     * Page kinds handled by writePage; LOGS is the one built by DeviceInfoPage.
     */
    public enum InfoType {
        NETWORK,
        DEVICE,
        REGISTRATION,
        LOGS,
        STATS,
        WEBEXSTATUS
    }
}
