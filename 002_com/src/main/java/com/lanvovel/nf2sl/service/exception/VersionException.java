package com.lanvovel.nf2sl.service.exception;

/**
 * Versions of NFO, its configuration or an updater don't match (505).
 */
public class VersionException extends NfiException {

    public VersionException(String message) {
        super(message);
    }
}
