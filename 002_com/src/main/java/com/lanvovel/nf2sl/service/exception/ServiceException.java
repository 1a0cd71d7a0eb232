/*
 * Unchecked failure whose message and optional cause are passed unchanged to NfiException.
 */
package com.lanvovel.nf2sl.service.exception;

/**
 * A built-in service operation failed.
 */
public class ServiceException extends NfiException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
