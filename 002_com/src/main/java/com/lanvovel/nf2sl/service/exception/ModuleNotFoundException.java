package com.lanvovel.nf2sl.service.exception;

/**
 * A rule or converter module doesn't exist.
 */
public class ModuleNotFoundException extends EntityNotFoundException {

    public ModuleNotFoundException() {
    }
}
