/*
 * Serves one accepted client socket on a thread of its own, started from the constructor, so
 * creating the object is enough to begin. The constructor records the client address in the HTTP
 * context and, when an application context is available, prepares a partial wake lock. run holds
 * that lock while the socket is bound to a connection and passed to the HttpService. It then
 * always closes the connection and socket and releases the lock.
 */
package app.push;

import android.content.Context;
import android.os.PowerManager;

import app.telephony.LogUtil;

import com.welviro.slnkwebapi.webapi.WebAPIJob;

import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.URIScheme;

import org.apache.hc.core5.http.config.Http1Config;

import org.apache.hc.core5.http.impl.io.DefaultBHttpServerConnection;
import org.apache.hc.core5.http.impl.io.HttpService;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.Socket;

import org.apache.hc.core5.http.protocol.BasicHttpContext;

public class HttpSession implements Runnable {

    /* ******************************************************************************************************************
     * Section Globals
     * ******************************************************************************************************************/

    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    private final Socket socket;
    private final HttpService httpService;
    /**
     * Fresh per session, carrying the client's address under the attribute 'client' for request
     * handlers to read.
     */
    private final BasicHttpContext context;
    private PowerManager.WakeLock wakeLock;
    /* ******************************************************************************************************************
     * Section Methods
     * ******************************************************************************************************************/

    HttpSession(final Socket socket, final HttpService httpService) {

        LogUtil.logDebug("WebAPI", tag, "HttpSession", "Creating new HTTPSession for " +socket.getInetAddress());

        this.socket = socket;
        this.httpService = httpService;
        context = new BasicHttpContext();

        context.setAttribute("client",socket.getInetAddress().getHostAddress());
        final Context appContext = WebAPIJob.getContext();
        if(appContext!=null){
            final PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebAPI:WakelogTAG");
            // Not reference counted, so the single release in run frees it however often it was
            // acquired.
            wakeLock.setReferenceCounted(false);
        }

        final Thread thread = new Thread(this);
        // The thread starts before the constructor returns, so every field run uses must already
        // be set above.
        thread.start();

    }

    @Override public void run() {

        LogUtil.logInfo("WebAPI", tag, "run", "HTTPSession runnable is executing");

        DefaultBHttpServerConnection conn = null;

        try {
            if(wakeLock!=null){
                // Keeps the CPU running while the request is served; skipped when no application
                // context was available.
                wakeLock.acquire();
            }
            final Http1Config config = Http1Config.custom().build();
            conn = new DefaultBHttpServerConnection(URIScheme.HTTP.toString(),config);
            // Initialize the HTTPConnection parameters and prepare to receive HTTP request
            conn.bind(socket);
            // Called once, so each connection serves one request and response before it is closed.
            httpService.handleRequest(conn, context);

        } catch (final UnsupportedOperationException e) {
            // Every exception is only logged; the finally block does the cleanup for every
            // outcome.
            LogUtil.logError("WebAPI", tag, "run", "Exception: (to be ignored) " + e);
        } catch (final HttpException ex) {
            LogUtil.logError("WebAPI", tag, "run", "HttpException:" + ex.toString());

        } catch (final IOException ex) {
            LogUtil.logError("WebAPI", tag, "run", "IOException:" + ex.toString());

        } catch (final NumberFormatException e) {
            LogUtil.logError("WebAPI", tag, "run", "NumberFormatException:" + e.toString());
        } catch (final Exception ex) {
            LogUtil.logError("WebAPI", tag, "run", "Exception:" + ex.toString());

        } finally {
            LogUtil.logInfo("WebAPI", tag, "run", "HTTPSession shutting down");
            try {
                // conn is null if the failure came before it was created; closing it only while it
                // and the socket are open, then closing the socket unconditionally, releases the
                // socket either way.
                if ((conn != null) && conn.isOpen() && !socket.isClosed()) {
                    conn.close();
                }
                socket.close();
            } catch (final IOException ex) {
                LogUtil.logError("WebAPI", tag, "run", "IOException:" + ex.toString());
            } finally {
                // In an inner finally so the wake lock is released even if closing throws.
                if(wakeLock!=null && wakeLock.isHeld()){
                    wakeLock.release();
                }
            }

        }

    } // end run()

} // end class HttpSession
