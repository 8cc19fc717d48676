/*
 * Runs the accept loop for a plain HTTP server on port 5123, meant to run on its own thread. run
 * opens the server socket lazily and retries every 10 seconds while it cannot be opened. It hands
 * each accepted socket to a new HttpSession, which serves it on another thread. The accept timeout
 * lets the loop see the running flag regularly, and stop clears that flag and closes the socket
 * from another thread so a blocked accept returns at once.
 */
package app.push;

import app.telephony.LogUtil;

import org.apache.hc.core5.http.impl.io.HttpService;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;

public class HttpListener implements Runnable {

    /* ******************************************************************************************************************
     * Section Globals
     * ******************************************************************************************************************/
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    private final int backlog = 100;
    /**
     * Volatile because stop writes it from another thread while run reads it on each pass.
     */
    private volatile boolean running;
    private Socket clientSocket;
    private final String name = "WebAPI";
    private ServerSocket serverSocket = null;
    /**
     * Replaced by setHttpService; only sessions accepted afterwards use the new service.
     */
    private HttpService httpService;
    /* ******************************************************************************************************************
     * Section Methods
     * ******************************************************************************************************************/

    public HttpListener(final HttpService httpService) {

        this.running = true;
        this.httpService = httpService;
    }

    /**
     * This method opens the server socket and initialize the socket on port 5123 for
     * the users to connect
     * to through HTTP requests.
     */
    private void openServerSocket() {

        try {
            // On failure the error is logged and serverSocket may stay null, which run treats as a
            // cue to wait and retry.
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(5123, backlog);
            serverSocket.setReuseAddress(true);
            // Without this timeout accept could block until a client connected, and a cleared
            // running flag would go unnoticed.
            serverSocket.setSoTimeout(10000); // Wait for incoming TCP connections only for 10sec, at the end of which timeout exception is thrown
        } catch (final Exception e) {
            LogUtil.logError("WebAPI", tag, "initNonSSL", "Exception: " + e.toString());
        }

    } // end openServerSocket()

    /**
     * Stop the HTTP thread
     *
     */
    public void stop() {
        // Set running to false so that loop in HttpListener thread breaks
        running = false;

        try {
            // Accept calls are blocking so close server socket directly from different thread so that it breaks out of accept call
            if (serverSocket != null) {
                // Closing makes a blocked accept throw a SocketException, which run catches and
                // logs before the loop re-checks running and exits.
                serverSocket.close();
            }

        } catch (final SocketException se) {
            // Just close the sockets and no error needs to be logged
        } catch (final IOException ex) {
            LogUtil.logError("WebAPI", tag, "mystop", "Exception: " + ex.toString());
        } finally {
            LogUtil.logInfo("WebAPI", tag, "mystop", "HTTP connection thread terminated");
        }

    } // end stop()


    /**
     * Sets the HTTP service
     *
     * @param service the service to be set, ignored if null
     */
    public void setHttpService(final HttpService service) {

        if (service == null) {
            LogUtil.logError("WebAPI", tag, "setHttpService", "Service is null");
        } else {

            this.httpService = service;
        }

    } // end setHttpService()

    @Override
    public void run() {

        LogUtil.logInfo("WebAPI", tag, "run", "HTTP connection thread running");

        while (running) {

            if (serverSocket == null) {// Open the server socket if it is not open yet

                openServerSocket();
            }


            try {

                if (serverSocket == null) { // The port could not be opened: wait an accept timeout before the next try
                    Thread.sleep(10000);
                    continue;
                }
                clientSocket = serverSocket.accept();
                LogUtil.logInfo("WebAPI", tag, "run", "Accepted connection from " + clientSocket.getInetAddress().getHostAddress());

                // The session starts its own thread in its constructor, so the loop returns to
                // accept at once.
                new HttpSession(clientSocket, httpService);

            } catch (final SocketTimeoutException te) {

                // No connection within the timeout; check the running flag and wait again
            } catch (final Exception e) {
                LogUtil.logError("WebAPI", tag, "run", "Exception: " + e.toString());
            }

        } // end while() - running loop

        // The socket may already have been closed by stop; closing a closed ServerSocket has no
        // effect.
        try {
            // Close the server socket once the loop has ended
            if (serverSocket != null) {

                serverSocket.close();
            }

        } catch (final IOException ex) {
            LogUtil.logError("WebAPI", tag, "run", "Exception: " + ex.toString());
        } finally {
            LogUtil.logInfo("WebAPI", tag, "run", "HTTP connection thread terminated");
        }

    } // end run()


} // end class HttpListener
