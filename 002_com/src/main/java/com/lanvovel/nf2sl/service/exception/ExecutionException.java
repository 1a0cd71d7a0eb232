package com.lanvovel.nf2sl.service.exception;

/**
 * An external command failed. The error code is the command's exit code when it ended with one,
 * otherwise 0.
 */
public class ExecutionException extends NfiException {

    private final int errorCode;

    public ExecutionException(String message) {
        this(message, 0);
    }

    public ExecutionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
