package callbacks;

import app.model.ErrorCode;

/**
 * Contract for a start/stop component that can also be handed an ErrorCode via setListener.
 */
public interface Listener {
    void start();

    void stop();

    void setListener(ErrorCode error);

}
