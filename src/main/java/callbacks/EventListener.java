/*
 * Single-method callback, so it can be implemented with a lambda.
 */
package callbacks;

import app.model.MdaEventType;

/**
 * Receives the events that the identity-provider service reports, on the main thread.
 */
public interface EventListener {
    void onEvent(MdaEventType eventType);
}
