package app.lockdown;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;

import app.error.ServiceException;
import app.model.ErrorCode;
import app.log.Logger;

/**
 * The {@code SafeCalls} class provides static utility methods that help to safely
 * execute calls to remote procedures. The methods catch exceptions that may occur
 * during a procedure call, log them and, depending on the method, pass them on to the caller.
 * With this, communication failure errors can be handled by the caller.
 */
public class SafeCalls {

    /**
     * Calls a remote procedure indirectly via the specified functional interface object
     * that implements the call.
     *
     * @param <R> Type of result.
     * @param call Functional interface object that implements the remote procedure call.
     * @param fallback Functional interface object that is called if the {@code call}
     *                 object does not return a result (but with no function parameters).
     * @return Return value of the executed procedure.
     * @throws ServiceException If a caught exception occurred during the call, or if the
     *                          fallback, called because the return value was {@code null}, throws it.
     */
    public static <R> R callOrFallback(final RemoteCall<R> call, final ThrowingRunnable fallback) throws ServiceException {
        // Only the exception types listed in the catch are converted to a ServiceException; any
        // other runtime exception propagates to the caller unchanged.
        try {
            R result = call.run();
            // A null result triggers the fallback but is still returned when the fallback
            // completes normally, so callers must still handle null.
            if (result  == null) {
                // A ServiceException thrown by the fallback is not in the catch list and so
                // reaches the caller directly, without the logging below.
                fallback.run();
            }
            return result;
        } catch (SecurityException | BadParcelableException | IllegalArgumentException | NullPointerException
                | IllegalStateException | NetworkOnMainThreadException | UnsupportedOperationException | RemoteException e) {

            Logger.logException(e);
            // Every caught failure is reported under the same error code, with the original
            // exception kept as the cause.
            throw new ServiceException(ErrorCode.exceptionOnMdaSide, e);
        }
    }

    /**
     * Calls a remote procedure indirectly via the specified functional interface object
     * that implements the call. Does the same as {@link #runSafely(RemoteRunnable) runSafely},
     * but requires a result.
     *
     * @param <R> Type of result.
     * @param call Functional interface object that implements the remote procedure call.
     * @return Return value of the executed procedure, or null if an exception occurred.
     */
    public static <R> R supply(final RemoteSupplier<R> call) {
        // The null returned on failure cannot be told apart from a call that legitimately returns
        // null.
        try {
            return call.run();
        } catch (SecurityException | BadParcelableException | IllegalArgumentException | NullPointerException
                | IllegalStateException | NetworkOnMainThreadException | UnsupportedOperationException | RemoteException e) {

            Logger.logException(e);
            return null;
        }
    }

    /**
     * Executes a remote procedure indirectly via the specified functional interface object
     * that implements the procedure call.
     *
     * @param runnable Functional interface object executed to perform a remote procedure call (but with no function parameters).
     */
    public static void runSafely(final RemoteRunnable runnable) {
        // Caught failures are only logged, so the caller continues as if the call had succeeded.
        try {
            runnable.run();
        } catch (SecurityException | BadParcelableException | IllegalArgumentException | NullPointerException
                | IllegalStateException | NetworkOnMainThreadException | UnsupportedOperationException | RemoteException e) {
            Logger.logException(e);
        }
    }

    /**
     * Executes a remote procedure indirectly via the specified functional interface object
     * that implements the procedure call. Does the same as {@link #runSafely(RemoteRunnable) runSafely},
     * but a fallback implementation can be passed that is called when a caught exception occurred.
     *
     * @param runnable Functional interface object to call a remote procedure (with no function parameters).
     * @param fallback Functional interface object that is called when a caught exception occurred (with no function parameters).
     * @throws ServiceException If a fallback implementation is passed, is called because an
     *                          exception was caught during the remote procedure call, and throws it.
     */
    public static void runOrFallback(final RemoteRunnable runnable, final ThrowingRunnable fallback) throws ServiceException {
        // Exceptions outside the catch list are not logged here and skip the fallback.
        try {
            runnable.run();
        } catch (SecurityException | BadParcelableException | IllegalArgumentException | NullPointerException
                | IllegalStateException | NetworkOnMainThreadException | UnsupportedOperationException | RemoteException e) {
            // The fallback runs before logging; if it throws, the original exception is never
            // logged.
            if (fallback != null) {
                fallback.run();
            }

            Logger.logException(e);
        }
    }

    /**
     * Functional interface for methods with no parameters and a return value.
     * Additionally, a remote procedure call can be made that throws a {@link RemoteException}.
     *
     * @param <R> Type of result.
     */
    public interface RemoteCall<R> {
        /**
         * Runs the routine without parameters, and returns the result.
         *
         * @return The result of type R.
         * @throws RemoteException Type of exception raised by the method.
         */
        R run() throws RemoteException;
    }

    /**
     * Functional interface for methods with no parameters and a return value.
     * Additionally, a remote procedure call can be made that throws a {@link RemoteException}.
     *
     * @param <R> Type of return value.
     */
    public interface RemoteSupplier<R> {
        /**
         * Runs the routine without parameters, and returns the return (result) value of type R.
         *
         * @return Return (result) value of type R.
         * @throws RemoteException Type of exception raised by the method.
         */
        R run() throws RemoteException;
    }

    /**
     * Functional interface for method {@link Runnable#run() Runnable#run()} that throws
     * a {@link ServiceException}.
     */
    public interface ThrowingRunnable {
        /**
         * Runs the routine without parameters.
         *
         * @throws ServiceException Type of exception raised by the method.
         */
        void run() throws ServiceException;
    }

    /**
     * Functional interface for method {@link Runnable#run() Runnable#run()} with a
     * method that throws a {@link RemoteException} type. This is useful for writing
     * remote procedure calls.
     */
    public interface RemoteRunnable {
        /**
         * Runs the routine without parameters.
         *
         * @throws RemoteException Type of exception raised by the method.
         */
        void run() throws RemoteException;
    }
}
