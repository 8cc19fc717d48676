/*
 * Puts a session-cookie check in front of the page handling inherited from `PageRequestHandler`.
 * `authorize` chooses among three outcomes. With a web password set but no cookie, it serves
 * login-page assets. With a cookie, it extends the session. With the stored password reading empty
 * while settings report one exists, it serves a crypto-error page. The first and third outcomes
 * end by throwing `HttpException`, which `handleRequest` catches so the normal page is never
 * served. With neither a cookie nor any password, the request passes straight through. A
 * forced-authentication flag in `WebApiSettings` is consumed once and drops the current cookie.
 */
package app.webhandler;

import android.content.Context;
import android.text.TextUtils;

import app.security.LoginScripts;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import handlers.PageRequestHandler;
import net.SessionCookie;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpException;

public class LoginHandler extends PageRequestHandler {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    public LoginHandler(Context context) {
        super(context);
    }

    private void authorize(ClassicHttpRequest request, ClassicHttpResponse response) throws HttpException {
        boolean forcedAuthenticateUserAccess = WebApiSettings.getInstance().isForcedAuthenticateWebAccess();
        boolean hasSessionCookie = SessionCookie.getInstance().hasCookie(request);
        String adminPwd = WebApiSettings.getInstance().getWebPassword();

        if (forcedAuthenticateUserAccess) {
            //the method is forced and session cookie resetted
            SessionCookie.getInstance().refreshSessionCookie(request, response, System.currentTimeMillis());
            WebApiSettings.getInstance().setForcedAuthenticateWebAccess(false);
            // Treating the request as cookie-less sends it into the login branch below, as long as
            // a password is set.
            hasSessionCookie = false;
        }
        //1. no cookie but admin pwd present
        if (!hasSessionCookie && !TextUtils.isEmpty(adminPwd)) {
            String path = request.getRequestUri();

            // Every path in the inherited `allowedPaths` set gets the login HTML, whichever page
            // was actually asked for.
            if (allowedPaths.contains(path)) {
                addSecurityHeaders(response);
                WebApiUtils.getInstance().writeAssetResponse(response, "html/login.html", ContentType.TEXT_HTML);
            } else if (path.equals("/css/login.css")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "css/login.css", WebApiUtils.CSS_MEDIA_TYPE);
            } else if (path.equals("/js/login.js")) {
                String script = LoginScripts.getLoginScript();
                WebApiUtils.getInstance().writeAssetWithText(response, "js/login.js", script, javascriptType);
            } else if (path.equals("/favicon.ico")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/favicon.png", ContentType.IMAGE_PNG);
            } else if (path.equals("/icon/logo.png")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/logo.png", ContentType.IMAGE_PNG);
            }

            // A 200 code is set for every path that reaches this branch, including paths that
            // matched none of the assets above.
            response.setCode(200);

            // The exception signals `handleRequest` to skip the normal page handling; whatever was
            // already written to the response is left as it is.
            throw new HttpException("Authenticate user to gain access.");
        } else if (hasSessionCookie) {

            // keep the session alive for three more minutes
            long timeout = System.currentTimeMillis() + 180000L;

            SessionCookie.getInstance().refreshSessionCookie(request, response, timeout);

        } else if (TextUtils.isEmpty(adminPwd) && WebApiSettings.getInstance().hasWebPassword()) {
            //cucmAdminPassword was not empty but now is empty --> crypto error
            String path = request.getRequestUri();

            if (allowedPaths.contains(path)) {
                addSecurityHeaders(response);
                WebApiUtils.getInstance().writeAssetResponse(response, "html/crypto_error.html", ContentType.TEXT_HTML);
                // The reload notice is sent only when the error page itself is served, not for its
                // stylesheet or icons.
                WebApiUtils.notifyPhoneToReload();
            } else if (path.equals("/css/crypto_error.css")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "css/crypto_error.css", WebApiUtils.CSS_MEDIA_TYPE);
            } else if (path.equals("/favicon.ico")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/favicon.png", ContentType.IMAGE_PNG);
            } else if (path.equals("/icon/logo.png")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/logo.png", ContentType.IMAGE_PNG);
            }

            response.setCode(200);

            throw new HttpException("Web password was set from CUCM but cryptography operation failed on web password, showing an error page to the user.");
        }//else user credentials ok, continue
    }

    @Override
    protected void handleRequest(ClassicHttpRequest request, ClassicHttpResponse response) {
        LogUtil.logDebug("WebAPI", tag, "handleRequest", "");
        try {
            // `authorize` must run before the page is handled; if it throws, `super.handleRequest`
            // is never reached.
            authorize(request, response);

            super.handleRequest(request, response);
        } catch (HttpException e) {
            // The failure is only logged; the response keeps whatever `authorize` wrote before
            // throwing.
            LogUtil.logError("WebAPI", tag, "handle", "Unable to process the request - " + e.getLocalizedMessage());
        }
    }

}
