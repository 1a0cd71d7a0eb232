package com.lanvovel.nf2sl.service.exception;

/**
 * An updater (EDFN) operation failed.
 */
public class UpdaterException extends NfiException {

    public UpdaterException(String message) {
        super(message);
    }
}
