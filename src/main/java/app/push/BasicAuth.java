/*
 * Performs HTTP Basic authentication by handing the client's credentials to a separate HTTP
 * endpoint. authenticate first gets the raw Authorization value through getCredentials, which
 * answers a missing or non-Basic header with a 401 challenge. It then turns that value into a
 * query URL with buildAuthUrl and calls it. The endpoint's status and body decide the outcome:
 * returning normally means authenticated, while every failure sets the response code and throws
 * AuthFailedException.
 */
package app.push;

import app.telephony.LogUtil;

import app.webapi.WebApiUtils;

import auth.AuthFailedException;

import charset.CharsetConstants;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

public class BasicAuth {
  /* ******************************************************************************************************************
   * Section Globals
   * ******************************************************************************************************************/
  private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

  /* ******************************************************************************************************************
   * Section Methods
   * ******************************************************************************************************************/

  /**
   * Build the auth URL from the credentials of the Basic authorization header and the device name
   *
   * @param authorization - value of the Basic authorization header
   * @param authURL - URL to be used for authentication
   * @return the auth URL with user id, password and device name as query parameters
   * @throws UnsupportedEncodingException
   */
  public static String buildAuthUrl(final String authorization, final String authURL) throws UnsupportedEncodingException {
    LogUtil.logInfo("WebAPI", tag, "checkAuth", "Header contains basic auth information");
    final String username;
    final String password;
    // Removes the word Basic wherever it occurs and trims, leaving the Base64 token; an invalid
    // token makes the decoder throw IllegalArgumentException.
    final String authValue = authorization.replace("Basic", "").trim();
    final byte[] base64decodedBytes = Base64.getDecoder().decode(authValue);
    // Decoded with the platform default charset.
    final String userAuth = new String(base64decodedBytes);
    // Splits at the first colon, so the password may itself contain colons. Example: decoded 'u:p'
    // gives UserID=u&Password=p.
    username = userAuth.substring(0, userAuth.indexOf(':'));
    password = userAuth.substring(userAuth.indexOf(':') + 1);

    // Build the new auth URL to be used by the CGI script running on the app
    return authURL + "?UserID=" + URLEncoder.encode(username, CharsetConstants.DEFAULT_CHARSET.toString()) + "&Password=" + URLEncoder.encode(password, CharsetConstants.DEFAULT_CHARSET.toString()) + "&devicename=" + URLEncoder.encode(WebApiUtils.getInstance().getSepName(), CharsetConstants.DEFAULT_CHARSET.toString());

  }

  public static String getCredentials(final ClassicHttpRequest request, final ClassicHttpResponse response) throws AuthFailedException {

    String authValue;
    final Header authorization = request.getFirstHeader("Authorization");
    if (authorization == null) {
      response.addHeader("WWW-Authenticate", "Basic realm=\"CiscoIPPhone\"");
      response.setCode(401);
      throw new AuthFailedException("Authorization header is missing");
    }
    authValue = authorization.getValue();
    // A substring test, so Basic may appear anywhere in the value; the full value, scheme
    // included, is returned and buildAuthUrl strips the scheme later.
    if (!authValue.contains("Basic")) {
      response.addHeader("WWW-Authenticate", "Basic realm=\"CiscoIPPhone\"");
      response.setCode(401);
      throw new AuthFailedException("Basic realm missing in Authorization header");
    }

    return authValue;
  }

  public static void authenticate(final ClassicHttpRequest request, final ClassicHttpResponse response, final String authURL) throws AuthFailedException, IOException {
    final String authorizationHeader;

    authorizationHeader = getCredentials(request, response);

    // Create a URL connection to the HTTP server at the given URL and make the HTTP request
    final URL authUrl = new URL(buildAuthUrl(authorizationHeader,authURL));

    // The full URL carries the user's credentials, so only the base URL is logged
    LogUtil.logDebug("WebAPI", tag, "checkAuth", "authUrl - " + authURL);

    final HttpURLConnection conn = (HttpURLConnection) authUrl.openConnection();

    try {

      // Read the response and log it
      final int code = conn.getResponseCode();
      // The body's charset comes from Content-Encoding if present, else from the text after
      // 'charset=' in Content-Type, e.g. 'text/html; charset=ISO-8859-1' gives 'ISO-8859-1' (index
      // plus the 8 characters of 'charset='), else utf-8.
      String encoding = conn.getContentEncoding();
      if (encoding == null) {
        final String contentType = conn.getContentType();
        if (contentType != null && contentType.indexOf("charset=") != -1) {
          encoding = contentType.substring(contentType.indexOf("charset=") + 8);
        } else {
          encoding = "utf-8";
        }
      }
      final int len = conn.getContentLength();


      LogUtil.logDebug("WebAPI", tag, "checkAuth", "code " + code + " encoding " + encoding + " len " + len);

      // getContentLength returns -1 when the length is unknown, which still passes here; only an
      // explicit zero length fails.
      if ((code == 200) && (len != 0)) {

        // Authentication success if content is not null and length is not zero
        int pos = 0;
        int count;
        final byte[] buffer = new byte[1024];
        // At most 1024 bytes of the body are read; the loop ends when the buffer is full or the
        // stream ends.
        int remainingBytes = buffer.length;

        try (InputStream is = conn.getInputStream()) {

          // Read into 'buffer' byte array until space available and input stream is not at end of file
          while (remainingBytes > 0) {
            count = is.read(buffer, pos, remainingBytes);
            if (count == -1) {
              break;
            }

            pos += count;
            remainingBytes -= count;

          } // end while() - checking if more bytes remaining
        }

        // The whole buffer is decoded, unread bytes included; a body containing UN-AUTHORIZED is
        // the endpoint's refusal and becomes a 401.
        final String retData = new String(buffer, encoding);
        if (retData.contains("UN-AUTHORIZED")) {
          response.setCode(401);
          throw new AuthFailedException("Authentication failed for the user");
        }

      } else {

        // Authorization failed - pass the response code on
        response.setCode(code);
        throw new AuthFailedException("Authentication failed for the user");
      }

    } finally {

      // Runs on success and on every failure path, releasing the connection to the auth endpoint.
      conn.disconnect();

    }

  } // end authenticate()

} // end class BasicAuth
