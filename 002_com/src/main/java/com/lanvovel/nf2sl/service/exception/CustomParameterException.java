package com.lanvovel.nf2sl.service.exception;

/**
 * A custom parameter of a module, service or agent is missing or has a wrong value.
 */
public class CustomParameterException extends NfiException {

    public CustomParameterException(String message) {
        super(message);
    }
}
