/*
 * Reissues the session cookie named id on HTTP responses. refreshSessionCookie pulls the current
 * id value out of the request's Cookie header and hands it to writeSessionCookie, which adds a
 * Set-Cookie header with a new expiry. hasCookie reports only whether any Cookie header is
 * present.
 */
package net;

import android.content.Context;

import com.welviro.slnkwebapi.webapi.WebAPI;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SessionCookie {

    private static volatile SessionCookie instance;
    private Context context = null;

    private SessionCookie() {
        this.context = WebAPI.getInstance().getApplicationContext();
    }

    public static SessionCookie getInstance() {

        // Double-checked locking: the volatile field keeps the unlocked first check from seeing a
        // half-built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if (instance == null) {
            synchronized (SessionCookie.class) {
                if (instance == null) {
                    instance = new SessionCookie();
                }
            }
        }

        return instance;
    }

    public void writeSessionCookie(String value, HttpResponse response, long expirationTime) {
        // Format the expiration time as an HTTP date
        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        // expirationTime is milliseconds since the epoch; GMT and Locale.US give English day and
        // month names in GMT, the form the Expires attribute uses.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String cookieValue = "id=" + value + "; path=/; Secure; HttpOnly; SameSite=Strict; Expires=" + df.format(new Date(expirationTime));
        response.addHeader("Set-Cookie", cookieValue);
    }

    public void refreshSessionCookie(HttpRequest request, HttpResponse response, long expirationTime) {

        Header cookieHeader = request.getFirstHeader("Cookie");
        if (cookieHeader != null) {
            String cookie = cookieHeader.getValue();
            if (cookie.contains("id=")) {
                // from the id cookie on, wherever it stands among the cookies
                String[] cookie_props = cookie.replaceFirst("^(.*?;)?\\s*(?=id=)", "").split(";");
                if ((cookie_props != null) && (cookie_props.length > 0)) {
                    if (cookie_props[0].contains("=")) {
                        cookie_props = cookie_props[0].split("=");
                        // A bare "id=" splits to the single element "id" because trailing empty
                        // strings are dropped, so no cookie is written.
                        if (cookie_props != null && cookie_props.length > 1)
                            writeSessionCookie(cookie_props[1], response, expirationTime);
                    }
                }
            }
        }
    }

    public boolean hasCookie (HttpRequest request) {
        if (request.getFirstHeader("Cookie") != null) {
            return true;
        } else {
            return false;
        }
    }


}
