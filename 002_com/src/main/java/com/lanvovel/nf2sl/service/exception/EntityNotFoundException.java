package com.lanvovel.nf2sl.service.exception;

/**
 * A requested entity doesn't exist (404). Without a message the web layer reports the simple
 * class name, so the subclasses name what wasn't found.
 */
public class EntityNotFoundException extends NfiException {

    public EntityNotFoundException() {
        this(null);
    }

    public EntityNotFoundException(String message) {
        super(message);
    }
}
