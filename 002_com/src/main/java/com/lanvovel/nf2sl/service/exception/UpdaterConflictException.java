package com.lanvovel.nf2sl.service.exception;

/**
 * The updater (EDFN) request conflicts with its current state (409).
 */
public class UpdaterConflictException extends NfiException {

    public UpdaterConflictException(String message) {
        super(message);
    }
}
