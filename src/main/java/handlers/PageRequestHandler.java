/*
 * Serves the web pages of the built-in server for GET requests, mapping fixed URIs to info pages
 * through InfoPageRouter, to static assets, to the login script, or to log files streamed by
 * FileHandler, with an error page for anything else. handle delegates to handleRequest, which adds
 * security headers first, writes the body for the matched URI and sets the status last. Other
 * methods get no response changes here. hasParentSegment keeps file serving from paths that step
 * up with "..".
 */
package handlers;

import android.content.Context;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;

import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.hc.core5.http.io.HttpRequestHandler;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import org.apache.hc.core5.http.message.RequestLine;

import org.apache.hc.core5.http.protocol.HttpContext;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Document;

import app.security.LoginScripts;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

public class PageRequestHandler implements HttpRequestHandler {

    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Content type for the JavaScript assets, with UTF-8 charset.
     */
    public static final ContentType javascriptType = ContentType.create("text/javascript", StandardCharsets.UTF_8);
    protected Context context;
    protected Set<String> allowedPaths = new HashSet<>();

    public PageRequestHandler(Context context) {
        this.context = context;
        allowedPaths.add("/");
        allowedPaths.add("/Device_information");
        allowedPaths.add("/Network_information");
        allowedPaths.add("/Network_statistics");
        allowedPaths.add("/Registration_information");
        allowedPaths.add("/Device_logs");
        allowedPaths.add("/sdcard/LoggerAppDebugData");
    }

    /**
     * Adds headers that restrict script and style sources, ask browsers to use HTTPS for the site
     * and its subdomains, turn on the XSS filter and stop MIME sniffing.
     */
    protected void addSecurityHeaders(ClassicHttpResponse httpResponse) {
        httpResponse.addHeader("Content-Security-Policy", "default-src 'self'; base-uri 'self'; object-src 'none'; script-src 'strict-dynamic' 'nonce-4AEemGb0xJptoIGFP3Nd' 'unsafe-inline' http: https:;style-src 'self' 'unsafe-inline';");
        httpResponse.addHeader("Strict-Transport-Security", "max-age=16070400; includeSubDomains");
        httpResponse.addHeader("X-XSS-Protection", " 1; mode=block");
        httpResponse.addHeader("X-Content-Type-Options", "nosniff");
    }

    /**
     * Fills the template's error_code and error_message elements as text, so the given strings are
     * escaped rather than parsed as HTML. Returns an empty string when the template cannot be
     * read.
     */
    protected String getErrorPage(String errorType, String errorMsg) {
        Document doc = null;
        try {
            doc = Jsoup.parse(this.context.getAssets().open("html/error.html"), "UTF-8", "");
        } catch (Exception e) {
            LogUtil.logError("WebAPI", className, "", "Exception " + e.toString());
        }

        if (doc != null) {
            Element element = doc.getElementById("error_code");
            if (element != null) {
                element.text(errorType);
            }
            element = doc.getElementById("error_message");
            if (element != null) {
                element.text(errorMsg);
            }
            LogUtil.logInfo("WebAPI", className, "getErrorPage" , "Complete HTML :\n" + doc.toString());
            return doc.toString();
        }

        return "";
    }

    /**
     * Status starts at 200 and only the polling branch changes it; it is set after the body, so it
     * replaces any code writePage set.
     */
    protected void handleRequest(ClassicHttpRequest request, ClassicHttpResponse response) {
        int httpStatus = HttpURLConnection.HTTP_OK;

        LogUtil.logDebug("WebAPI", className, "handleRequest", "");
        String method = new RequestLine(request).getMethod();
        if (method.equalsIgnoreCase("Get")) {
            String requestUri = request.getRequestUri();
            LogUtil.logDebug("WebAPI", className, "handleRequest", "requestUri: " + requestUri);
            // Added before dispatch so every GET response carries these headers, including error
            // and file responses.
            addSecurityHeaders(response);
            if (requestUri.equals("/") || requestUri.equals("/Device_information")) {
                InfoPageRouter.getInstance().writePage(InfoPageRouter.InfoType.DEVICE, response);
            } else if (requestUri.equals("/css/style.css")) {
                WebApiUtils.getInstance().writeAssetResponse(response,"css/style.css",WebApiUtils.CSS_MEDIA_TYPE);
            } else if (requestUri.equals("/css/error.css")) {
                WebApiUtils.getInstance().writeAssetResponse(response,"css/error.css",WebApiUtils.CSS_MEDIA_TYPE);
            } else if (requestUri.equals("/icon/logo.png")) {
                WebApiUtils.getInstance().writeAssetResponse(response,"icon/logo.png",ContentType.IMAGE_PNG);
            } else if (requestUri.equals("/favicon.ico")) {
                WebApiUtils.getInstance().writeAssetResponse(response,"icon/favicon.png",ContentType.IMAGE_PNG);
            } else if (requestUri.equals("/Network_information")) {
                InfoPageRouter.getInstance().writePage(InfoPageRouter.InfoType.NETWORK, response);
            } else if (requestUri.equals("/Network_statistics")) {
                InfoPageRouter.getInstance().writePage(InfoPageRouter.InfoType.STATS, response);
            } else if (requestUri.equals("/Registration_information")) {
                InfoPageRouter.getInstance().writePage(InfoPageRouter.InfoType.REGISTRATION, response);
            } else if (requestUri.equals("/Device_logs")) {
                InfoPageRouter.getInstance().writePage(InfoPageRouter.InfoType.LOGS, response);
            }
            else if (requestUri.equals("/status.xml")) {
                InfoPageRouter.getInstance().writePage(InfoPageRouter.InfoType.WEBEXSTATUS, response);
            }
            else if (requestUri.equals("/html/base.html")) {
                // Dropping the leading slash turns the URI into the asset path, e.g.
                // "/html/base.html" becomes "html/base.html".
                WebApiUtils.getInstance().writeAssetResponse(response,requestUri.substring(1),ContentType.TEXT_HTML);
            }
            else if (requestUri.equals("/js/script.js")) {
                WebApiUtils.getInstance().writeAssetResponse(response,requestUri.substring(1),javascriptType);
            }

            else if ((requestUri.contains("/sdcard/LoggerAppDebugData") || (requestUri.contains("/ToBeUploaded/")))
                    && !hasParentSegment(requestUri)) {
                // Reached when either log folder appears anywhere in the URI and no decoded
                // segment is ".."; the raw URI is passed as the file path.
                new FileHandler().serveFile(requestUri, response);
            } else if (requestUri.contains("polling/networkHandler") || requestUri.contains("polling/callstateHandler") || requestUri.contains("polling/deviceHandler") || requestUri.contains("push")) {
                // Polling and push URIs get 503 with no body.
                httpStatus = HttpURLConnection.HTTP_UNAVAILABLE;
            } else if(requestUri.equals("/css/login.css")) {
                WebApiUtils.getInstance().writeAssetResponse(response,"css/login.css",WebApiUtils.CSS_MEDIA_TYPE);
            } else if(requestUri.equals("/js/login.js")) {
                String loginScript = LoginScripts.getLoginScript();
                // The login script asset is written together with the text from LoginScripts;
                // writeAssetWithText combines them.
                WebApiUtils.getInstance().writeAssetWithText(response,"js/login.js",loginScript,javascriptType);
            } else {
                // Unmatched URIs get the 404 error page as the body, while httpStatus stays 200.
                WebAPIUtils.writeBody(response,getErrorPage("404","Page Not Found"));
            }
            response.setCode(httpStatus);
        }
    }

    /**
     * Decodes the URI until it stops changing, so layered encodings are caught: "%252e%252e"
     * becomes "%2e%2e" and then "..". A decode error, such as a stray "%", counts as a parent
     * segment. Backslashes act as separators and segments are trimmed, so "a\ ..\b" is caught too.
     */
    private static boolean hasParentSegment(String uri) {
        String path = uri;
        try {
            String decoded = URLDecoder.decode(path, "UTF-8");
            while (!decoded.equals(path)) {
                path = decoded;
                decoded = URLDecoder.decode(path, "UTF-8");
            }
        } catch (Exception e) {
            return true;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.trim().equals("..")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(ClassicHttpRequest httpRequest, ClassicHttpResponse httpResponse, HttpContext requestContext) {
        handleRequest(httpRequest, httpResponse);
    }
}
