package app.model;

/** Result codes of the identity-provider service calls, and the client's own failures. */
public enum ErrorCode {
    success(0),
    failure(1),
    timeout(2),
    mdaIsNotInstalled(3),
    noServiceProviderInstalled(4),
    noConnectionToService(5),
    serviceBindingFailed(6),
    exceptionConnectingToService(7),
    inconsistentServiceResponse(8),
    apiNotAvailable(9),
    exceptionOnMdaSide(10);

    private final long value;

    ErrorCode(long value) {
        this.value = value;
    }

    /** Maps a result code that the service returned; a code it doesn't know is a failure. */
    public static ErrorCode fromValue(long value) {
        for (ErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return failure;
    }
}
