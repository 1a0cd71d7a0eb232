package com.lanvovel.nf2sl.service.exception;

/**
 * A rule module or its watch lists can't be updated or sent to the server.
 */
public class RuleModuleException extends NfiException {

    public RuleModuleException(String message) {
        super(message);
    }

    public RuleModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
