package app.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.RequestLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NonceManagerTest {

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Waits (bounded) until the manager issues a nonce other than the given one. */
    private static String nextNonce(NonceManager nonces, String previous) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            try {
                String last = nonces.getLastNonce();
                if (!last.equals(previous)) return last;
            } catch (IndexOutOfBoundsException noneYet) {
                // the first nonce is still to come
            }
        }
        throw new AssertionError("no new nonce");
    }

    /** A challenge's nonce is honoured while it is among the last three issued, then no more. */
    @Test
    public void nonceExpiresAfterThreeNewerOnes() throws Exception {
        NonceManager nonces = new NonceManager();
        nonces.start(1);
        try {
            String nonce = nextNonce(nonces, null);
            RequestLine get = new RequestLine(new BasicClassicHttpRequest("GET", "/polling/deviceHandler"));
            String response = md5(md5("u:POLL Authentication:p") + ":" + nonce + ":" + md5("GET:/polling/deviceHandler"));

            String second = nextNonce(nonces, nonce);
            String third = nextNonce(nonces, second);
            assertTrue(nonces.verifyDigest("u", "POLL Authentication", "p", get, response));
            nextNonce(nonces, third);
            assertFalse(nonces.verifyDigest("u", "POLL Authentication", "p", get, response));
        } finally {
            nonces.stop();
        }
    }

    /** Requests checked while the next nonces come in each see a whole list. */
    @Test
    public void digestsAreCheckedWhileNewNoncesComeIn() throws Exception {
        NonceManager nonces = new NonceManager();
        nonces.start(1);
        try {
            nextNonce(nonces, null);
            RequestLine get = new RequestLine(new BasicClassicHttpRequest("GET", "/polling/deviceHandler"));
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread[] requests = new Thread[4];
            for (int i = 0; i < requests.length; i++) {
                requests[i] = new Thread(() -> {
                    try {
                        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; ) {
                            assertFalse(nonces.verifyDigest("u", "POLL Authentication", "p", get, "wrong"));
                            nonces.getLastNonce();
                        }
                    } catch (Throwable t) {
                        failure.compareAndSet(null, t);
                    }
                });
                requests[i].start();
            }
            for (Thread request : requests) request.join();
            assertNull(failure.get());
        } finally {
            nonces.stop();
        }
    }
}
