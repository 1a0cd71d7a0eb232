package com.lanvovel.nf2sl.service.exception;

/**
 * A module package (rule set) can't be read, installed or removed.
 */
public class RuleSetException extends NfiException {

    public RuleSetException(String message) {
        super(message);
    }

    public RuleSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
