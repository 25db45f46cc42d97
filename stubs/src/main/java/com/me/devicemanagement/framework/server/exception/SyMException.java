// Stands in for the host's general error, with an error code.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

    private int errorCode = -1;

    public SyMException() {
        super();
    }

    public SyMException(String message) {
        super(message);
    }

    public SyMException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SyMException(int errorCode, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public SyMException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
