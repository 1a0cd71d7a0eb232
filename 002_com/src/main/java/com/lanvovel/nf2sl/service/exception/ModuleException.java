package com.lanvovel.nf2sl.service.exception;

/**
 * A rule or converter module operation failed.
 */
public class ModuleException extends NfiException {

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
