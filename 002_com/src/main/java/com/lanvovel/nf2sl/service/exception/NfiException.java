package com.lanvovel.nf2sl.service.exception;

/**
 * Base of the application's own failures. Unchecked, so it also passes through lambdas and
 * comparators; the web layer logs its message and cause and answers with an error element.
 */
public class NfiException extends RuntimeException {

    public NfiException(String message) {
        super(message);
    }

    public NfiException(String message, Throwable cause) {
        super(message, cause);
    }
}
