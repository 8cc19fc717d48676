package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import auth.AuthFailedException;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Basic credentials of /CGI/Execute are checked against the remote authentication URL.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicAuthTest {

    private HttpServer authServer;
    private final AtomicReference<String> query = new AtomicReference<>();
    private volatile int code = 200;
    private volatile String answer = "OK";

    @Before
    public void startAuthServer() throws Exception {
        authServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        authServer.createContext("/auth", exchange -> {
            query.set(exchange.getRequestURI().getRawQuery());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        authServer.start();
    }

    @After
    public void stopAuthServer() {
        authServer.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + authServer.getAddress().getPort() + "/auth";
    }

    private static BasicClassicHttpRequest request(String authorization) {
        BasicClassicHttpRequest request = new BasicClassicHttpRequest("POST", "/CGI/Execute");
        if (authorization != null) request.addHeader("Authorization", authorization);
        return request;
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void acceptedCredentialsAreSentEncodedToTheAuthUrl() throws Exception {
        BasicClassicHttpResponse response = new BasicClassicHttpResponse(200);

        BasicAuth.authenticate(request(basic("admin:p&ss word")), response, url());

        assertEquals(200, response.getCode());
        assertTrue(query.get(), query.get().startsWith("UserID=admin&Password=p%26ss+word&devicename=SEP"));
    }

    @Test
    public void missingOrRefusedCredentialsFailWithTheStatus() throws Exception {
        Object[][] cases = {
                {null, 200, "OK", 401},
                {"Digest response=\"x\"", 200, "OK", 401},
                {basic("admin:bad"), 200, "<x>UN-AUTHORIZED</x>", 401},
                {basic("admin:bad"), 403, "no", 403},
        };
        for (Object[] c : cases) {
            code = (Integer) c[1];
            answer = (String) c[2];
            BasicClassicHttpResponse response = new BasicClassicHttpResponse(200);
            try {
                BasicAuth.authenticate(request((String) c[0]), response, url());
                fail("accepted " + c[0]);
            } catch (AuthFailedException expected) {
                assertEquals((int) (Integer) c[3], response.getCode());
            }
        }
    }
}
