package com.lanvovel.nf2sl.service.exception;

/**
 * A watch list or its data set is invalid. Unchecked, since validators throw it from comparators and lambdas.
 */
public class WatchListException extends NfiException {

    public WatchListException(String message) {
        super(message);
    }

    public WatchListException(String message, Throwable cause) {
        super(message, cause);
    }
}
