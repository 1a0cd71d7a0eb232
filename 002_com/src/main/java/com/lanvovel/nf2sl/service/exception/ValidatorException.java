package com.lanvovel.nf2sl.service.exception;

/**
 * A custom validator library can't be loaded.
 */
public class ValidatorException extends NfiException {

    public ValidatorException(String message) {
        super(message);
    }
}
