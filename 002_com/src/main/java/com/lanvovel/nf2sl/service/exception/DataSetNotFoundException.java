/*
 * Without a message, the inherited no-argument constructor leaves the message null.
 */
package com.lanvovel.nf2sl.service.exception;

/**
 * A data set doesn't exist.
 */
public class DataSetNotFoundException extends EntityNotFoundException {

    public DataSetNotFoundException() {
    }

    public DataSetNotFoundException(String message) {
        super(message);
    }
}
