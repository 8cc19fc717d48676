/*
 * Keeps a rolling window of at most three nonces for HTTP digest authentication, refreshed by a
 * single-thread scheduler. start(interval) adds one nonce at once and then one every interval
 * seconds, dropping the oldest when the window is full. verifyDigest accepts a response computed
 * with any held nonce, so a nonce stays valid for up to three intervals. addNonce, verifyDigest
 * and getLastNonce synchronize on the instance around the shared list.
 */
package app.push;

import app.telephony.LogUtil;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.http.message.RequestLine;

public class NonceManager {
    private final static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final int maxNonces = 3;
    /**
     * Replaced by start(). stop() also uses it to bound how long it waits for the scheduler.
     */
    private int intervalSeconds = 60;
    private final ArrayList<String> nonces = new ArrayList<>(maxNonces);
    private ScheduledExecutorService scheduler;
    /**
     * Writes each byte as two lowercase hex digits. Masking with 0xff turns byte -1 into 255
     * ("ff"), and values below 16 get a leading zero, so 0x0A becomes "0a".
     */
    private String toHex(byte[] bytes) {
        StringBuilder hexNonce = new StringBuilder();
        for (byte b : bytes) {
            int temp = b & 0xff;
            if (temp < 0x10) {
                hexNonce.append("0");
            }
            hexNonce.append(Integer.toHexString(temp));
        }
        return hexNonce.toString();
    }

    /**
     * Hashes "currentMillis:randomInt" with MD5, giving a 32-character lowercase hex nonce.
     */
    private String generateNonce() {
        String hexNonce;
        long time = System.currentTimeMillis();
        Random random = new SecureRandom();
        int longRand = random.nextInt();
        MessageDigest md =  createMd5Digest();
        String tempHash = time + ":" + Integer.toString(longRand);
        byte[] toBytes = md.digest(tempHash.getBytes(StandardCharsets.UTF_8));
        hexNonce = toHex(toBytes);
        return hexNonce;
    }

    /**
     * Logs and returns null if MD5 is unavailable.
     */
    private MessageDigest createMd5Digest() {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException digestErr) {
            LogUtil.logError("WebAPI", TAG, "getMD5Digester", "NoSuchAlgorithmException:" + digestErr.toString());
        }
        return md;
    }

    /**
     * The oldest nonce sits at index 0, so a full window [a,b,c] becomes [b,c,d].
     */
    private synchronized void addNonce() {
        if(nonces.size() >= maxNonces) {
            nonces.remove(0);
        }
        nonces.add(generateNonce());
    }

    private void startScheduler() {
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // An initial delay of zero makes the first nonce appear as soon as the scheduler thread
        // runs, not one interval later.
        scheduler.scheduleAtFixedRate(this::addNonce, 0, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * HA1 = MD5(name:realm:password) and HA2 = MD5(method:uri) of the request line. The
     * expected response is MD5(HA1:nonce:HA2), with no qop or cnonce.
     */
    public synchronized boolean verifyDigest(String name, String realm, String password, RequestLine requestLine, String response) {
        // digest() resets the MessageDigest, so one instance serves all three hashes and every
        // loop pass.
        MessageDigest md = createMd5Digest();
        String temp = name + ":" + realm + ":" + password;
        String HA1 = toHex(md.digest(temp.getBytes(StandardCharsets.UTF_8)));
        String HA2 = requestLine.getMethod() +":"+ requestLine.getUri();
        HA2 = toHex(md.digest(HA2.getBytes(StandardCharsets.UTF_8)));
        // Tries the nonces oldest first and succeeds on the first match.
        for (String nonce : nonces) {
            temp = HA1 + ":" + nonce + ":" + HA2;
            // Only the nonce is logged; the digest parts derive from the password
            LogUtil.logDebug("WebAPI", TAG, "checkNonces", "nonce :: " + nonce);
            String serverResponse = toHex(md.digest(temp.getBytes(StandardCharsets.UTF_8)));
            // The comparison is case-sensitive, so the client response must be lowercase hex, as
            // toHex produces.
            if(serverResponse.equals(response)){
                return true;
            }
        }
        return false;
    }

    /**
     * A second start while a scheduler exists is ignored and keeps the earlier interval.
     */
    public void start(int interval) {
        if(scheduler == null) {
            intervalSeconds = interval;
            startScheduler();
        } else {
            LogUtil.logWarning("WebAPI", TAG, "start", "Nonce executor already running");
        }
    }

    /**
     * shutdownNow interrupts the task, and the call waits up to twice the interval for it to end.
     * Clearing the field allows start() again. Held nonces are kept, so verifyDigest still accepts
     * them after stop.
     */
    public void stop() throws InterruptedException {
        if(scheduler != null && !scheduler.isTerminated()) {
            scheduler.shutdownNow();
            scheduler.awaitTermination(2*intervalSeconds, TimeUnit.SECONDS);
            scheduler = null;
        } else {
            LogUtil.logWarning("WebAPI", TAG, "start", "Nonce executor not running");
        }
    }

    private int getNonceCount() {
        return nonces.size();
    }

    /**
     * Returns the newest nonce. With an empty list, get(-1) throws IndexOutOfBoundsException,
     * which can happen before the first scheduled add has run.
     */
    public synchronized String getLastNonce() {
        return nonces.get(getNonceCount() - 1);
    }
}
