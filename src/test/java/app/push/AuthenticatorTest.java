package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welviro.preferenceui.SettingsProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.RequestLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Digest checks every poll and push request rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static BasicHeader answer(String pass, String nonce, String methodAndUri) throws Exception {
        String response = md5(md5("poll:POLL Authentication:" + pass) + ":" + nonce + ":" + md5(methodAndUri));
        return new BasicHeader("Authorization", "Digest username=\"poll\", realm=\"POLL Authentication\", nonce=\""
                + nonce + "\", uri=\"/polling/deviceHandler\", response=\"" + response + "\"");
    }

    @Test
    public void onlyTheDigestOfTheConfiguredUserForThisRequestAndALiveNoncePasses() throws Exception {
        SettingsProvider settings = SettingsProvider.getInstance(RuntimeEnvironment.getApplication());
        settings.putString("web_api_polling_username", "poll");
        settings.putString("web_api_polling_password", "pollpass");
        Authenticator auth = Authenticator.getInstance();
        RequestLine get = new RequestLine(new BasicClassicHttpRequest("GET", "/polling/deviceHandler"));

        BasicClassicHttpResponse challenge = new BasicClassicHttpResponse(200);
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            try {
                assertFalse(auth.checkAuth(null, challenge, get, Authenticator.Realm.POLL_REALM));
                break;
            } catch (IndexOutOfBoundsException noNonceYet) {
                // the first nonce comes from the scheduler thread just after the authenticator is built
                if (System.currentTimeMillis() > end) throw noNonceYet;
            }
        }
        assertEquals(401, challenge.getCode());
        String header = challenge.getFirstHeader("WWW-Authenticate").getValue();
        Matcher m = Pattern.compile("^Digest realm=\"POLL Authentication\",nonce=\"([0-9a-f]{32})\",algorithm=\"MD5\"$").matcher(header);
        assertTrue(header, m.find());
        String nonce = m.group(1);

        BasicClassicHttpResponse refused = new BasicClassicHttpResponse(200);
        assertFalse(auth.checkAuth(answer("wrong", nonce, "GET:/polling/deviceHandler"), refused, get, Authenticator.Realm.POLL_REALM));
        assertEquals(401, refused.getCode());
        BasicClassicHttpResponse bare = new BasicClassicHttpResponse(200);
        assertFalse(auth.checkAuth(new BasicHeader("Authorization", "Digest username=\"poll\", response"), bare, get, Authenticator.Realm.POLL_REALM));
        assertEquals(401, bare.getCode());
        assertFalse(auth.checkAuth(answer("pollpass", md5("not issued"), "GET:/polling/deviceHandler"),
                new BasicClassicHttpResponse(200), get, Authenticator.Realm.POLL_REALM));
        assertFalse(auth.checkAuth(answer("pollpass", nonce, "GET:/polling/networkHandler"),
                new BasicClassicHttpResponse(200), get, Authenticator.Realm.POLL_REALM));
        assertFalse(auth.checkAuth(answer("pollpass", nonce, "GET:/polling/deviceHandler"),
                new BasicClassicHttpResponse(200), get, Authenticator.Realm.PUSH_REALM));
        assertFalse(auth.checkAuth(new BasicHeader("Authorization", "Basic cG9sbDpwb2xscGFzcw=="),
                new BasicClassicHttpResponse(200), get, Authenticator.Realm.POLL_REALM));

        BasicClassicHttpResponse passed = new BasicClassicHttpResponse(200);
        assertTrue(auth.checkAuth(answer("pollpass", nonce, "GET:/polling/deviceHandler"), passed, get, Authenticator.Realm.POLL_REALM));
        assertEquals(200, passed.getCode());
    }
}
