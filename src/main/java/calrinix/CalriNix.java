/*
 * Contract for a service client: connect with a Listener, check the link, then open, activate and
 * close sessions identified by UUID.
 */
package calrinix;

import java.util.UUID;

import app.alarm.CriticalSession;
import app.error.ServiceException;
import callbacks.Listener;

public interface CalriNix {
    CriticalSession activateSession(UUID sessionUuid) throws ServiceException;

    void closeSession(UUID sessionUuid) throws ServiceException;

    void connect(Listener listener);

    void disconnect();

    boolean isConnected();

    UUID openSession() throws ServiceException;
}
