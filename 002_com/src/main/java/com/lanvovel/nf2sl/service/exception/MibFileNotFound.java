package com.lanvovel.nf2sl.service.exception;

/**
 * A MIB file doesn't exist.
 */
public class MibFileNotFound extends EntityNotFoundException {

    public MibFileNotFound() {
    }
}
