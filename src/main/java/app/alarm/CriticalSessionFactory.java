/*
 * Creates a CriticalSessionImpl for a UUID and context, handed out as the CriticalSession
 * interface.
 */
package app.alarm;

import android.content.Context;

import java.util.UUID;

public class CriticalSessionFactory {
    public static CriticalSession create(UUID sessionId, Context context) {
        return new CriticalSessionImpl(sessionId, context);
    }
}
