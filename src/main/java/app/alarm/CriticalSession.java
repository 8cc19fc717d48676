/*
 * Handle to an activated critical-alarm session, identified by its UUID and ended with close.
 */
package app.alarm;

import java.util.UUID;

public interface CriticalSession {
    UUID getSessionId();

    void close();
}
