package app.webhandler;

import android.content.Context;
import android.text.TextUtils;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import handlers.PageRequestHandler;
import net.SessionCookie;
import script.LoginScripts;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;

public class LoginHandler extends PageRequestHandler {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    public LoginHandler(Context context) {
        super(context);
    }

    private void authorize(i5.a_2 request, i5.b_2 response) throws i5.p_2 {
        boolean forcedAuthenticateUserAccess = WebApiSettings.getInstance().isForcedAuthenticateWebAccess();
        boolean hasSessionCookie = SessionCookie.getInstance().hasCookie(request);
        String adminPwd = WebApiSettings.getInstance().getWebPassword();

        if (forcedAuthenticateUserAccess) {
            //the method is forced and session cookie resetted
            SessionCookie.getInstance().refreshSessionCookie(request, response, System.currentTimeMillis());
            WebApiSettings.getInstance().setForcedAuthenticateWebAccess(false);
            hasSessionCookie = false;
        }
        //1. no cookie but admin pwd present
        if (!hasSessionCookie && !TextUtils.isEmpty(adminPwd)) {
            String path = request.C();

            if (allowedPaths.contains(path)) {
                addSecurityHeaders(response);
                WebApiUtils.getInstance().writeAssetResponse(response, "html/login.html", i5.f_2.x);
            } else if (path.equals("/css/login.css")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "css/login.css", WebApiUtils.CSS_MEDIA_TYPE);
            } else if (path.equals("/js/login.js")) {
                String script = LoginScripts.getLoginScript();
                WebApiUtils.getInstance().writeAssetWithText(response, "js/login.js", script, javascriptType);
            } else if (path.equals("/favicon.ico")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/favicon.png", i5.f_2.s);
            } else if (path.equals("/icon/logo.png")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/logo.png", i5.f_2.s);
            }

            response.s(200);

            throw new i5.p_2("Authenticate user to gain access.");
        } else if (hasSessionCookie) {

            // keep the session alive for three more minutes
            long timeout = System.currentTimeMillis() + 180000L;

            SessionCookie.getInstance().refreshSessionCookie(request, response, timeout);

        } else if (TextUtils.isEmpty(adminPwd) && WebApiSettings.getInstance().hasWebPassword()) {
            //cucmAdminPassword was not empty but now is empty --> crypto error
            String path = request.C();

            if (allowedPaths.contains(path)) {
                addSecurityHeaders(response);
                WebApiUtils.getInstance().writeAssetResponse(response, "html/crypto_error.html", i5.f_2.x);
                WebApiUtils.notifyCiscoPhoneToReload();
            } else if (path.equals("/css/crypto_error.css")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "css/crypto_error.css", WebApiUtils.CSS_MEDIA_TYPE);
            } else if (path.equals("/favicon.ico")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/favicon.png", i5.f_2.s);
            } else if (path.equals("/icon/logo.png")) {
                WebApiUtils.getInstance().writeAssetResponse(response, "icon/logo.png", i5.f_2.s);
            }

            response.s(200);

            throw new i5.p_2("Web password was set from CUCM but cryptography operation failed on web password, showing an error page to the user.");
        }//else user credentials ok, continue
    }

    @Override
    protected void handleRequest(i5.a_2 request, i5.b_2 response) {
        LogUtil.logDebug("WebAPI", tag, "handleRequest", "");
        try {
            authorize(request, response);

            super.handleRequest(request, response);
        } catch (i5.p_2 e) {
            LogUtil.logError("WebAPI", tag, "handle", "Unable to process the request - " + e.getLocalizedMessage());
        }
    }

}
