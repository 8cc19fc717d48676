package callbacks;

import app.model.ErrorCode;

/**
 * Connection callbacks of a CalriNix client: connected, disconnected, or the connection failed with
 * an ErrorCode.
 */
public interface Listener {
    void onDisconnected();

    void onConnected();

    void onConnectionFailed(ErrorCode error);

}
