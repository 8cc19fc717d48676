/*
 * Checked exception that pairs an ErrorCode with either a message or a wrapped cause, which
 * callers read back through getCode.
 */
package app.error;

import app.model.ErrorCode;

public class ServiceException extends Exception {
    private final ErrorCode code;

    public ServiceException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ServiceException(ErrorCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
