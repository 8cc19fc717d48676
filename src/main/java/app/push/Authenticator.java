/*
 * Gates requests with HTTP Digest authentication for three fixed realms through one shared
 * instance. Its NonceManager is started when the instance is created and stopped when the instance
 * is finalized. checkAuth picks the username and password for the realm from WebApiSettings, or
 * fixed test values, and pulls the client's response digest out of the Authorization header with
 * getHeaderElementValue. It leaves the verification itself to NonceManager.verifyDigest. When that
 * fails, or the header is absent or not Digest, it adds a WWW-Authenticate challenge built from
 * the manager's last nonce and sets the status to 401, so the client can retry.
 */
package app.push;

import android.text.TextUtils;

import app.telephony.LogUtil;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;

import java.lang.invoke.MethodHandles;

import org.apache.hc.core5.http.message.RequestLine;

import webapi.WebApiSettings;

public class Authenticator {
  /* ******************************************************************************************************************
   * Section Constants
   * ******************************************************************************************************************/
  /*
   * Authentication realms
   */
  public enum Realm {
    POLL_REALM("POLL Authentication"),
    PUSH_REALM("PUSH Authentication"),
    TEST_REALM("TEST Authentication");

    /**
     * Used both as the realm in the challenge header and as the realm passed to digest
     * verification, so the two always match for a given realm.
     */
    private final String description; // Additional fields in enums

    /**
     * Constructor for realm
     * @param description text sent as the realm in the challenge header
     */
    Realm(final String description) {
      this.description = description;
    }

    /**
     * Description of realm
     * @param realm the realm
     * @return the realm's description
     */
    static String getDescription(final Realm realm) {
      return realm.description;
    }

  }

  /* ******************************************************************************************************************
   * Section Globals
   * ******************************************************************************************************************/
  private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

  /**
   * Volatile so that the double-checked locking in getInstance never lets another thread see a
   * partly built instance.
   */
  private static volatile Authenticator instance = null;

  private final NonceManager nonces;
  private final WebApiSettings settings;

  /**
   * Constructor
   */
  private Authenticator() {
    this.nonces = new NonceManager();
    // Started here and stopped only in finalize, so the manager runs for the life of the single
    // instance; the meaning of 60 is up to NonceManager.
    nonces.start(60);
    this.settings = WebApiSettings.getInstance();
  }

  /**
   * Build the response/challenge header which is to be sent to the client in case of authentication failure
   *
   * @return String Challenge header for the requested authentication realm
   */
  private String buildDigestHeader(final Realm realm) {
    // Example: for PUSH_REALM this yields Digest realm="PUSH Authentication",nonce="<last
    // nonce>",algorithm="MD5", with no spaces after the commas.
    String response = "Digest " +
        "realm=\"" + Realm.getDescription(realm) + "\"," +
        "nonce=\"" + nonces.getLastNonce() + "\"," +
        "algorithm=\"MD5\"";

    return response;
  } // end buildDigestHeader()

  /**
   * Get the string corresponding to an element in the authorization header. This is typically done to extract info to
   * calculate the MD5 hash of the request made by the client
   *
   * @param headers The authorization header of the HTTP request
   * @param element Element whose value is to be fetched
   * @return the element's value, or null if it was not found
   */
  private String getHeaderElementValue(final Header headers, final String element) {
    LogUtil.logVerbose("WebAPI", tag, "getHeaderElementValue", "elementKey : " + element);

    String elementValue = null;
    // Split on every comma; each piece containing the element name as a substring overwrites the
    // result, so the last match wins and no match leaves null.
    final String[] authorizationElements = headers.getValue().split(",");

    if (!WebAPIUtils.isEmptyArray(authorizationElements)) {
      for (final String authElement : authorizationElements) {
        if (authElement.contains(element)) {

          // Find the index where the actual digest value of the element appears
          // For e.g. in 'response="1234"', we have to find and extract '1234' ignoring the quotes
          final String[] responseElements = authElement.split("=");
          // Keeps the text between the first and second '='. Example: ' response="abcd"' splits
          // into ' response' and '"abcd"', so '"abcd"' is kept; a piece with no '=' gives null.
          elementValue = responseElements.length > 1 ? responseElements[1] : null;
        }
      }
    }

    // Strip off extra " chars that must exist in the digest response values sent by the client
    if (!WebAPIUtils.isEmptyString(elementValue)) {
      // Quotes become spaces and the outer spaces are trimmed, so '"abcd"' becomes 'abcd'.
      elementValue = elementValue.replace('"', ' ').trim();
    }

    LogUtil.logVerbose("WebAPI", tag, "getHeaderElementValue", "elementValue : " + elementValue);

    return elementValue;
  } // end getHeaderElementValue()

  /* ******************************************************************************************************************
   * Section Methods
   * ******************************************************************************************************************/

  /**
   * Get an instance of self
   *
   * @return the single instance
   */
  public static Authenticator getInstance() {

    // The unsynchronized test skips the lock once the instance exists; the second test inside the
    // lock stops two threads that both saw null from creating two instances.
    if (instance == null) {

      synchronized (Authenticator.class) {

        if (instance == null) {
          instance = new Authenticator();
        }
      }

    }

    return instance;
  }

  /**
   * Check the passed in authorization header against a previously cached nonce. This check is to know if the digests
   * of the passed in headers matches the authentication digest of the user is authorized to access the resource requested
   *
   * @param authHeader Authorization header passed in by the client
   * @param response   Reponse to be sent back in case of authentication failure
   * @param requestLine Request line of the HTTP request
   * @param realm      Realm to authenticate against
   * @return true - if the user is authenticated
   * false - if the user is not authenticated
   */
  public boolean checkAuth(final Header authHeader, final HttpResponse response, final RequestLine requestLine,
                           final Realm realm) {
    boolean authenticated = false;

    LogUtil.logInfo("WebAPI", tag, "checkAuth", "checking auth for realm " + Realm.getDescription(realm));
    // Make sure the header is not null or missing Digest header
    if (authHeader != null) {

      final String authValue = authHeader.getValue();
      String password = "";
      String username = "";
      String encodedResponse = "";
      // Only a substring test: any value containing Digest goes on to verification, anything else
      // falls through to the 401 challenge below.
      if (authValue.contains("Digest")) {
        LogUtil.logInfo("WebAPI", tag, "checkAuth", "Header contains digest auth information");
        switch (realm) {
          case POLL_REALM:
            username = settings.getWebApiPollingUsername();
            password = settings.getWebApiPollingPassword();
            break;
          case PUSH_REALM:
            username = settings.getWebApiPushUsername();
            password = settings.getWebApiPushPassword();
            break;
          case TEST_REALM:
            username = "TEST";
            password = "<test-realm-password>";
            break;
          // Not reached for the three current realms; if hit, username and password stay empty
          // strings and verification still runs with them.
          default:
            LogUtil.logWarning("WebAPI", tag, "checkAuth", "Unkown realm");
            break;
        }
        encodedResponse = getHeaderElementValue(authHeader, "response");

        // A missing response element gives null, turned into an empty string so verifyDigest
        // always receives a non-null response.
        if (TextUtils.isEmpty(encodedResponse)) {
          encodedResponse = "";
        }

        //Verify the response for digest authentication
        authenticated = nonces.verifyDigest(username, Realm.getDescription(realm), password, requestLine, encodedResponse);

      } else {
        LogUtil.logInfo("WebAPI", tag, "checkAuth", "Only digest authentication supported");
      }
    }

    // If not authenticated, add the challenge header and return HTTP code reponse to 401 so that the client makes another attempt
    if (!authenticated) {
      LogUtil.logInfo("WebAPI", tag, "checkAuth", "Not authorized, updating header");
      response.addHeader("WWW-Authenticate", buildDigestHeader(realm));
      response.setCode(401);
    } else {
      LogUtil.logInfo("WebAPI", tag, "checkAuth", "Authorized for realm " + Realm.getDescription(realm));
    }

    return authenticated;
  } // end checkAuth()

  /**
   * Finalize method of java for cleanup before GC
   */
  @Override
  protected void finalize () throws Throwable {
    // Stops the nonce manager started in the constructor; runs only if the collector finalizes the
    // instance.
    nonces.stop();

    super.finalize();
  }


} // end class Authenticator
