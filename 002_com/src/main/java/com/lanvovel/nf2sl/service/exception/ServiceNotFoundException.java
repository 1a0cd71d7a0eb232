package com.lanvovel.nf2sl.service.exception;

/**
 * A built-in service doesn't exist.
 */
public class ServiceNotFoundException extends EntityNotFoundException {

    public ServiceNotFoundException() {
    }
}
