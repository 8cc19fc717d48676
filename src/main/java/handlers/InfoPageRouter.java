package handlers;

import http.HttpResponse;
import http.MimeType;

import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;

import app.deviceinfo.PlatformInfo;
import app.deviceinfo2.DeviceInfoPages;
import app.netinfo.NetworkInfoFacade;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import webapi.deviceinfo.ProviderSelector;

/**
 * Writes the info page for a given type using a fixed flavor. No-cache headers are added for every
 * type, including unmatched ones.
 */
public class InfoPageRouter {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    private static volatile InfoPageRouter instance = null;
    private final String logTag = "WebAPI";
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
     * Every listed case sets 200 before writing the body. When the status page is disabled, the
     * error asset is also sent with 200.
     */
    void writePage(InfoType type, HttpResponse response) {
        switch (type) {
            case DEVICE:
                response.setStatus(HttpURLConnection.HTTP_OK);
                WebAPIUtils.sendHtml(response, PlatformInfo.getPage(this.flavor));
                break;
            case NETWORK:
                response.setStatus(HttpURLConnection.HTTP_OK);
                WebAPIUtils.sendHtml(response, NetworkInfoFacade.getPage(this.flavor));
                break;
            case REGISTRATION:
                response.setStatus(HttpURLConnection.HTTP_OK);
                WebAPIUtils.sendHtml(response, DeviceInfoPages.getPage(this.flavor));
                break;
            case LOGS:
                response.setStatus(HttpURLConnection.HTTP_OK);
                WebAPIUtils.sendHtml(response, DeviceInfoPage.getInstance().getDeviceLogsPage());
                break;
            case STATS:
                response.setStatus(HttpURLConnection.HTTP_OK);
                WebAPIUtils.sendHtml(response, ProviderSelector.getPage(this.flavor));
                break;
            case WEBEXSTATUS:
                response.setStatus(HttpURLConnection.HTTP_OK);
                // When enabled, the body is the device id sent with an XML content type.
                if (WebAPIUtils.isStatusEnabled() != false) {
                    response.addHeader("Content-Type", MimeType.TEXT_XML);
                    WebAPIUtils.sendHtml(response, WebApiUtils.getInstance().getDeviceId());
                    break;
                } else {
                    WebApiUtils.getInstance().writeAssetResponse(response, "html/error.html", MimeType.TEXT_HTML);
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
     * Always returns "cisco".
     */
    private String getFlavor() {
        String flavor = "cisco";
        LogUtil.debug(this.logTag, tag, "getFlavor", new StringBuilder().append(":").append(flavor).toString());
        return flavor;
    }

    /**
     * One value per page route. PageRequestHandler maps request URIs onto these values.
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
