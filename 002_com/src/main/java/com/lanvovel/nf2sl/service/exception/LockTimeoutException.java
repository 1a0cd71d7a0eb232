package com.lanvovel.nf2sl.service.exception;

/**
 * A lock or a blocked worker wasn't released in time, e.g. while a big data set is loading.
 */
public class LockTimeoutException extends NfiException {

    public LockTimeoutException(String message) {
        super(message);
    }
}
